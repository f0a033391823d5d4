/*
 * Keeps, for each set name, a Redis list of subnames in insertion order plus one string key per
 * member, "name_subname", that holds its value and optional expiry. Membership and expiry live on
 * the member keys, while order lives in the list. add writes the member key only if absent and
 * then appends the subname to the list. checkAndClean rebuilds the list by copying each subname
 * whose key still exists into "name_temp" and renaming that over the list. While a
 * "name_cleanlock" key exists, add also appends to the temp list, so a new member survives the
 * rename.
 */
package com.ximalaya.collections;

import com.nali.log.MessageLogger;
import com.nali.log.impl.LoggerFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.springframework.data.redis.core.ListOperations;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.ValueOperations;

public class RedisLinkedHashSet {

	private RedisTemplate<String, String> redisTemplate;
	
	private ValueOperations<String, String> valueOperations;
	
	private ListOperations<String, String> listOperations;
	
	private int batchSize = 2000;
	/**
	 * A lock that is never deleted lapses after at most this many seconds.
	 */
	private static final int LOCK_TIMEOUT = 7200;// second
	
	private static final MessageLogger logger = LoggerFactory.getLogger(RedisLinkedHashSet.class);
	public RedisLinkedHashSet(RedisTemplate<String, String> redisTemplate) {
		super();
		this.redisTemplate = redisTemplate;
		this.valueOperations = redisTemplate.opsForValue();
		this.listOperations = redisTemplate.opsForList();
	}

	public boolean add(String name, String subname, String value, Date expireat) {
		logger.debug("add entry name:{0}, subname:{1}, value:{2}, expireat:{3} to redislinkedhashset", new Object[]{name, subname, value, expireat});
		// A null value stores the subname itself, so checkAndClean still finds the key non-null
		// and keeps the member.
		if (value == null) {
			value = subname;
		}
		String key = getKey(name, subname);
		boolean changed = valueOperations.setIfAbsent(key, value);
		// The expiry is applied even when the key already existed, so re-adding moves the deadline
		// but not the member's list position.
		if (expireat != null)
			redisTemplate.expireAt(key, expireat);
		if (changed) {
			listOperations.rightPush(name, subname);
			boolean inChecking = redisTemplate.hasKey(name + "_cleanlock");// the list is in checking , the added element should add to temp list 
			if (inChecking) {
				listOperations.rightPush(name + "_temp", subname);
			}
		}
		return changed;
	}

	public List<String> get(String name, long start, long end) {
		return listOperations.range(name, start, end);
	}

	public boolean contain(String name, String subname) {
		String key = getKey(name, subname);
		return redisTemplate.hasKey(key);
	}

	public void checkAndClean(String name) {
		String keyName = name + "_cleanlock";
		boolean changed = false;
		boolean lock = false;
		try {
			// A caller that loses the lock still runs the expiry check, so a lock key left with no
			// TTL (-1) gets one.
			lock = valueOperations.setIfAbsent(keyName, "");
			Long expire = redisTemplate.getExpire(keyName);
			if (expire < 0 || expire > LOCK_TIMEOUT) // keyName没有过期时间或者过期时间太久，覆盖，等同于取消上次分析锁
				redisTemplate.expire(keyName, LOCK_TIMEOUT, TimeUnit.SECONDS);
			if (lock) {
				long size = size(name);
				// For example, size 4500 with batchSize 2000 gives 2 batches, reading 0..1999 and
				// 2000..3999, and the remainder reads 4000..4499.
				long batches = size / batchSize;
				for (int i = 0; i < batches; i++) {
					// range end is inclusive
					boolean result = checkAndClean(name, i * batchSize, (i + 1) * batchSize - 1);
					if (result && !changed)
						changed = true;
				}
				// The remainder batch reads up to size - 1 (none when empty, as an end of -1 reads to the
				// list's end), so a subname that add pushed meanwhile, onto "name_temp" too, is not read again.
				boolean result = size > batches * batchSize && checkAndClean(name, batches * batchSize, size - 1);
				if (result && !changed)
					changed = true;
				// The rename needs "name_temp" to exist, and changed or a temp pushed by add
				// guarantees that.
				if (changed || redisTemplate.hasKey(name + "_temp")) {
					redisTemplate.rename(name + "_temp", name);
				} else {
					// No member survived and add pushed none meanwhile: every member has expired.
					redisTemplate.delete(name);
				}
			}
		} finally {
			// Only the holder releases the lock.
			if (lock)
				redisTemplate.delete(keyName);
		}
	}
	
	/**
	 * Reads list positions start..end inclusive and fetches their member keys in the same order
	 * with multiGet, which yields null for a missing key. Each subname whose key still exists is
	 * appended to "name_temp", and the method returns true if any was.
	 */
	private boolean checkAndClean(String name, long start, long end) {
		boolean operated = false;
		List<String> ids = listOperations.range(name, start, end);
		List<String> keys = new ArrayList<>(ids.size());
		for (String id : ids) {
			keys.add(getKey(name, id));
		}
		List<String> values = valueOperations.multiGet(keys);
		Iterator<String> it = ids.iterator();
		Iterator<String> vit = values.iterator();
		while (it.hasNext() && vit.hasNext()) {
			String id = it.next();
			String v = vit.next();
			if (v != null) {
				listOperations.rightPush(name + "_temp", id);
				operated = true;
			}
		}
		return operated;
	}

	public boolean remove(String name, String subname) {
		String key = getKey(name, subname);
		redisTemplate.delete(key);
		// Count 1 removes only the first matching list entry. The result is false if the subname
		// was not listed, though its key is deleted regardless.
		if (listOperations.remove(name, 1, subname) > 0)
			return true;
		return false;
	}

	public void remove(String name) {
		// Pops from the head until the list is empty, deleting each member's key as it goes.
		String id = listOperations.leftPop(name);
		while (id != null) {
			String key = getKey(name, id);
			redisTemplate.delete(key);
			id = listOperations.leftPop(name);
		}
		redisTemplate.delete(name);
	}

	public long size(String name) {
		return listOperations.size(name);
	}

	public String get(String name, long index) {
		return listOperations.index(name, index);
	}
	
	private String getKey(String name, String subname) {
		return name + "_" + subname;
	}
	
	/**
	 * get remaining ttl in second unit
	 * @param subname
	 */
	public long getExpire(String name, String subname) {
		String key = getKey(name, subname);
		// Redis reports -1 for a key without expiry and -2 for a missing key.
		return redisTemplate.getExpire(key);
	}
	
}
