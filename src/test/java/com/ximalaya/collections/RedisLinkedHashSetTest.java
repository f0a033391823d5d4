/*
 * Exercises RedisLinkedHashSet against a Redis server reached through a default
 * JedisConnectionFactory, with one factory, template and set shared by every test of the class.
 * Each test instance draws a fresh UUID-based name, so its keys stay apart from other runs, and
 * clean deletes every key with that prefix after each test. Tests check results both through the
 * set's own methods and by reading its keys (name_subname, name_cleanlock, name_temp) directly
 * with the template.
 */
package com.ximalaya.collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.UUID;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * Runs each job of RedisLinkedHashSet against the local Redis (localhost:6379).
 */
public class RedisLinkedHashSetTest {

	private static JedisConnectionFactory factory;
	private static StringRedisTemplate template;
	private static RedisLinkedHashSet set;

	/**
	 * JUnit 4 builds a new instance per test method, so each test gets its own name; the derived
	 * sets name2 and name3 share the prefix.
	 */
	private final String name = "test_" + UUID.randomUUID();
	/**
	 * One minute before the instance is built, so a member added with this expiry already counts
	 * as expired.
	 */
	private final Date past = new Date(System.currentTimeMillis() - 60000);

	@BeforeClass
	public static void connect() {
		factory = new JedisConnectionFactory();
		// Must run before the template takes connections from the factory.
		factory.afterPropertiesSet();
		template = new StringRedisTemplate(factory);
		set = new RedisLinkedHashSet(template);
	}

	@AfterClass
	public static void disconnect() {
		factory.destroy();
	}

	@After
	public void clean() {
		// The pattern name* also matches the name2 and name3 sets and the lock and temp keys.
		template.delete(template.keys(name + "*"));
	}

	@Test
	public void addStoresValueOnceAndMovesExpiry() {
		assertTrue(set.add(name, "a", "va", null));
		assertTrue(set.add(name, "b", null, null));
		// With a null value, the subname itself is stored as the value.
		assertEquals("b", template.opsForValue().get(name + "_b"));
		// Re-adding an existing member returns false and keeps "va", yet the new expiry is
		// applied, as the TTL check below shows.
		assertFalse(set.add(name, "a", "other", new Date(System.currentTimeMillis() + 100000)));
		assertEquals("va", template.opsForValue().get(name + "_a"));
		assertEquals(Arrays.asList("a", "b"), set.get(name, 0, -1));
		assertTrue(template.getExpire(name + "_a") > 0);
		// while checkAndClean holds the lock, a new member also goes onto the rebuilt list
		template.opsForValue().set(name + "_cleanlock", "");
		assertTrue(set.add(name, "c", null, null));
		assertEquals(Arrays.asList("c"), template.opsForList().range(name + "_temp", 0, -1));
	}

	@Test
	public void getKeepsInsertionOrder() {
		for (String subname : new String[]{"c", "a", "b"}) {
			set.add(name, subname, null, null);
		}
		assertEquals(Arrays.asList("c", "a", "b"), set.get(name, 0, -1));
		// Both bounds are inclusive, and -1 above means the last element.
		assertEquals(Arrays.asList("a", "b"), set.get(name, 1, 2));
		assertEquals("b", set.get(name, 2));
		assertEquals(3, set.size(name));
	}

	@Test
	public void containOnlyLiveMembers() {
		set.add(name, "a", null, null);
		set.add(name, "old", null, past);
		assertTrue(set.contain(name, "a"));
		assertFalse(set.contain(name, "x"));
		assertFalse(set.contain(name, "old"));
	}

	@Test
	public void checkAndCleanDropsExpiredMembers() {
		set.add(name, "a", null, null);
		set.add(name, "old", null, past);
		set.add(name, "c", null, null);
		set.checkAndClean(name);
		assertEquals(Arrays.asList("a", "c"), set.get(name, 0, -1));
		assertFalse(template.hasKey(name + "_cleanlock"));
		// where every member has expired, the list goes too
		set.add(name + "2", "old", null, past);
		set.checkAndClean(name + "2");
		assertEquals(0, set.size(name + "2"));
		// a member added while the clean runs is kept once, also on an empty set
		RedisLinkedHashSet adding = new RedisLinkedHashSet(template) {
			public long size(String name) {
				long size = super.size(name);
				add(name, "late", null, null);
				return size;
			}
		};
		adding.checkAndClean(name);
		adding.checkAndClean(name + "3");
		// Three members: a, c and the late one added during the clean.
		assertEquals(3, set.size(name));
		assertEquals(1, set.size(name + "3"));
		// a clean that does not get the lock leaves the holder's lock alone
		template.opsForValue().set(name + "_cleanlock", "");
		set.checkAndClean(name);
		assertTrue(template.hasKey(name + "_cleanlock"));
	}

	@Test
	public void removeOneMember() {
		set.add(name, "a", null, null);
		set.add(name, "b", null, null);
		assertTrue(set.remove(name, "a"));
		assertNull(template.opsForValue().get(name + "_a"));
		assertEquals(Arrays.asList("b"), set.get(name, 0, -1));
		assertFalse(set.remove(name, "x"));
	}

	@Test
	public void removeWholeSet() {
		set.add(name, "a", null, null);
		set.add(name, "b", null, null);
		set.remove(name);
		assertTrue(template.keys(name + "*").isEmpty());
	}

	@Test
	public void getExpireInSeconds() {
		set.add(name, "a", null, new Date(System.currentTimeMillis() + 100000));
		set.add(name, "b", null, null);
		long expire = set.getExpire(name, "a");
		// 100000 ms is 100 s, and the lower bound leaves room for time passing before the TTL is
		// read.
		assertTrue(expire > 90 && expire <= 100);
		// -1 means the member has no expiry, as Redis reports for a key without a timeout.
		assertEquals(-1, set.getExpire(name, "b"));
	}
}
