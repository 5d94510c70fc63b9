/*
 * Pausing works through one flag and its condition, both guarded by a single lock: pause() and
 * resume() set the flag, and beforeExecute, run on a worker thread just before each task, blocks
 * that worker while the flag is set. resume() wakes every blocked worker at once.
 */
package com.torletro.widget;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * ThreadPoolExecutor that can be paused: while paused, workers wait before starting their next
 * task; queued tasks stay queued until resume.
 */
public class CLThreadPoolExecutor extends ThreadPoolExecutor {
	private boolean mIsPaused = false;
	private final ReentrantLock mPauseLock = new ReentrantLock();
	private final Condition mUnpaused = mPauseLock.newCondition();

	public CLThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime,
			TimeUnit unit, BlockingQueue<Runnable> workQueue) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
	}

	@Override
	protected void beforeExecute(Thread t, Runnable r) {
		super.beforeExecute(t, r);
		mPauseLock.lock();
		try {
			// A loop rather than a single check, because a woken worker must re-test the flag: the
			// wakeup may be spurious, or pause() may have run again before it got the lock back.
			while (mIsPaused) {
				mUnpaused.await();
			}
		} catch (InterruptedException e) {
			// An interrupt ends the wait, and the task then runs with the interrupt status set
			// again on the thread.
			t.interrupt();
		} finally {
			mPauseLock.unlock();
		}
	}

	public void pause() {
		mPauseLock.lock();
		try {
			mIsPaused = true;
		} finally {
			mPauseLock.unlock();
		}
	}

	public void resume() {
		mPauseLock.lock();
		try {
			mIsPaused = false;
			// Signals all waiters, so every paused worker proceeds.
			mUnpaused.signalAll();
		} finally {
			mPauseLock.unlock();
		}
	}
}
