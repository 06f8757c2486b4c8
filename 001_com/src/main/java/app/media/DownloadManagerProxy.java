/*
 * Gates downloads through fixed slot arrays that share one lock. A task registers a queue entry
 * with enqueueWaitTask, asks tryAcquireSlot for a slot, and gives the slot back with releaseSlot,
 * which wakes any threads waiting on the lock. dequeueWaitTask drops the entry. Admission favours,
 * for each entry type, the waiting entry whose sequence stamp lies closest behind the shared
 * sequence set by updateSequence, and that choice is cached until the sequence or the waiting list
 * changes.
 */
package app.media;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

public class DownloadManagerProxy {

	/**
	 * Snapshot of one waiting entry: index holds the entry's sequence stamp and token holds the
	 * entry's type (its index).
	 */
	class TaskEntry {
		int priority;
		int index;
		int token;

		TaskEntry(int priority, int index, int token) {
			this.priority = priority;
			this.index = index;
			this.token = token;
		}
	}

	private DownloadManager downloadManager;
	private DownloadManager.TaskQueues queues = null;

	/**
	 * Cache of the last scan: the sequence it was made for, whether the waiting list has changed
	 * since, and each type's nearest priority, or -1 when no entry of that type waits.
	 */
	private int lastSequence = 0;
	private boolean dirty = true;
	private int nearestTypeZeroToken = -1;
	private int nearestTypeOneToken = -1;

	public DownloadManagerProxy(Context context) {

		downloadManager = DownloadManager.getInstance(context);
		this.queues = new DownloadManager.TaskQueues();
	}

	/**
	 * The scan is rebuilt only when the sequence moved or the list is dirty; its one caller holds
	 * queues.lock. All entries of a type that share the nearest priority count as due.
	 */
	private boolean isTaskDue(DownloadManager.QueueEntry item, int currentSeq) {

		if (currentSeq == lastSequence && !dirty) {
			// sequence not modified, do nothing
		} else {
			// sequence had been modified
			ArrayList<TaskEntry> tasks = new ArrayList<TaskEntry>();
			
			for(DownloadManager.QueueEntry d : queues.waitingEntries) {
				TaskEntry entry = new TaskEntry(d.priority, d.limiter.getValue(), d.index);
				tasks.add(entry);
			}
			
			int modSeq = queues.limiter.getValue();
			int type0Diff = -1;
			int type1Diff = -1;

			nearestTypeZeroToken = -1;
			nearestTypeOneToken = -1;

			for (TaskEntry task : tasks) {

				int itemSeq = task.index;

				// distance behind the current sequence, wrapping around at 512
				int diff;
				// Example: with modSeq 10, itemSeq 500 gives 22 and itemSeq 8 gives 2, so the
				// entry stamped 8 wins; on equal distances the earlier-listed entry is kept.
				if (itemSeq > modSeq) {
					diff = modSeq + 512 - itemSeq;
				} else {
					diff = modSeq - itemSeq;
				}

				if (task.token == 0) {
					if (type0Diff < 0 || diff < type0Diff) {
						type0Diff = diff;
						nearestTypeZeroToken = task.priority;
					}
				} else {
					if (type1Diff < 0 || diff < type1Diff) {
						type1Diff = diff;
						nearestTypeOneToken = task.priority;
					}
				}
			}

			lastSequence = modSeq;
			dirty = false;
		}

		boolean isDue = false;
		if (item.index == 0) {
			isDue = item.priority == nearestTypeZeroToken;
		} else {
			isDue = item.priority == nearestTypeOneToken;
		}

		return isDue;
	}

	/**
	 * Matches by identity and clears only the first slot holding this instance.
	 */
	private boolean removeSlot(DownloadTask[] slots, DownloadTask task) {

		boolean removed = false;

		for (int i = 0; i < slots.length; i++) {
			if (slots[i] != null && slots[i] == task) {
				slots[i] = null;
				removed = true;
				break;
			}
		}

		return removed;
	}

	/**
	 * Monitors are reentrant, so this does not block when called from inside tryAcquireSlot's
	 * synchronized block.
	 */
	private int findFreeOverflowSlot() {
		synchronized (queues.lock) {
			for (int i = 0; i < queues.bulkTasks.length; i++) {
				if (queues.bulkTasks[i] == null) {
					return i;
				}
			}

			return -1;
		}
	}

	private int findFreeTypeOneSlot() {
		synchronized (queues.lock) {
			for (int i = 0; i < queues.secondaryTasks.length; i++) {
				if (queues.secondaryTasks[i] == null) {
					return i;
				}
			}

			return -1;
		}
	}

	private int findFreeTypeZeroSlot() {
		synchronized (queues.lock) {
			for (int i = 0; i < queues.primaryTasks.length; i++) {
				if (queues.primaryTasks[i] == null) {
					return i;
				}
			}

			return -1;
		}
	}

	public synchronized DownloadTask createTask(String url, String timeNow, String expire, boolean isProtect) {
		return this.downloadManager.obtainTask(this, url, timeNow, expire, isProtect);
	}

	public ImageDiskCache getCurrentState() {
		return this.downloadManager.getDiskCache();
	}

	/**
	 * Set without taking the lock; the next isTaskDue call sees a different sequence and rebuilds
	 * its scan.
	 */
	public void updateSequence(int seq) {
		queues.limiter.setValue(seq);
	}

	public synchronized void cancelTask(String url) {
		this.downloadManager.removeTask(CacheKeys.keyFor(url));
	}

	void enqueueWaitTask(DownloadManager.QueueEntry item) {

		synchronized (queues.lock) {

			dirty = true;
			queues.waitingEntries.add(item);
		}
	}

	void dequeueWaitTask(DownloadManager.QueueEntry item, boolean acquired) {

		synchronized (queues.lock) {

			boolean removed = queues.waitingEntries.remove(item);
			dirty = true;

			// An entry that leaves without a slot may have been the nearest of its type; the dirty
			// flag forces a new scan, and the wake-up lets waiters re-check.
			if (removed && !acquired) {

				if (nearestTypeZeroToken == item.priority || nearestTypeOneToken == item.priority) {
					Log.d("DownloadManagerProxy", "On dequeueWaitTask notifyAll for token=" + item.priority);
					queues.lock.notifyAll();
				}
			}
		}
	}

	boolean tryAcquireSlot(DownloadTask task, DownloadManager.QueueEntry item, boolean firstTry) {

		synchronized (queues.lock) {

			boolean acquired = false;
			int index = item.index;
			int modSeq = queues.limiter.getValue();

			// Because && binds before ||, on the first try an entry whose own stamp equals the
			// current sequence is admitted at once and isTaskDue is skipped.
			if (firstTry && item.limiter.getValue() == modSeq || isTaskDue(item, modSeq)) {

				if (index == 0) {
					int slotIndex = findFreeTypeZeroSlot();
					if (slotIndex >= 0) {
						queues.primaryTasks[slotIndex] = task;
						acquired = true;
					}
				} else {
					int slotIndex = findFreeTypeOneSlot();
					if (slotIndex >= 0) {
						queues.secondaryTasks[slotIndex] = task;
						acquired = true;
					}
				}

				// A full per-type array falls back to the shared bulk array; the result is false
				// if the entry is not due or every slot is taken.
				if (!acquired) {
					int slotIndex = findFreeOverflowSlot();
					if (slotIndex >= 0) {
						queues.bulkTasks[slotIndex] = task;
						acquired = true;
					}
				}
			}

			return acquired;
		}
	}

	Object getLock() {
		return queues.lock;
	}

	/**
	 * Searches the type's own array before bulk, in the same order tryAcquireSlot fills them.
	 */
	void releaseSlot(DownloadTask task, DownloadManager.QueueEntry item, boolean hasData) {

		synchronized (queues.lock) {

			boolean removed;

			if (item.index == 0) {
				removed = removeSlot(this.queues.primaryTasks, task);
			} else {
				removed = removeSlot(this.queues.secondaryTasks, task);
			}

			if (!removed) {
				removed = removeSlot(this.queues.bulkTasks, task);
			}

			if (removed) {
				queues.lock.notifyAll();
			} else {
				Log.e("DownloadManagerProxy", "Error: No in task");
			}
		}
	}
}
