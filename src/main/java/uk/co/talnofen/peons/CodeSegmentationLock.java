package uk.co.talnofen.peons;

import java.util.concurrent.atomic.AtomicBoolean;

// Used primarily for laziness but protects the actual variable code.
public class CodeSegmentationLock {
	AtomicBoolean locked = new AtomicBoolean();

	// If returns true, you have the lock.
	public boolean tryLock() {
		// getAndSet returns the previous value, so true means someone already held it.
		if (locked.getAndSet(true)) {
			// Could not acquire lock.
			return false;
		} else {
			// Acquired lock.
			return true;
		}
	}

	// Unlocks the lock. Unlocking when not locked throws.
	public void unlock() {
		if (!locked.get())
			throw new RuntimeException(
					"CodeSegmentationLock unlocked but never locked. ???");
		locked.set(false);
	}

	/**
	 * Skips the held check and never throws; the button error handler relies on that.
	 */
	public void forceUnlock() {
		locked.set(false);
	}
}
