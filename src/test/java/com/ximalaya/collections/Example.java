package com.ximalaya.collections;

import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * Adds the subnames given as arguments to one set in the local Redis (localhost:6379),
 * prints the set in order, then removes it.
 */
public class Example {

	public static void main(String[] args) {
		JedisConnectionFactory factory = new JedisConnectionFactory();
		// Outside a Spring container the factory must be initialised by hand before any template
		// call.
		factory.afterPropertiesSet();
		RedisLinkedHashSet set = new RedisLinkedHashSet(new StringRedisTemplate(factory));
		String name = "example";
		for (String subname : args) {
			// A null value stores the subname itself as the value, and a null date sets no expiry.
			set.add(name, subname, null, null);
		}
		System.out.println("members: " + set.get(name, 0, -1) + ", size: " + set.size(name));
		if (args.length > 0) {
			System.out.println("contain " + args[0] + ": " + set.contain(name, args[0]) + ", expire: " + set.getExpire(name, args[0]));
		}
		// This deletes every key of the set.
		set.remove(name);
		factory.destroy();
	}
}
