/*
 * Static registry of running tasks that callers bracket with start and end. Each task maps to its
 * name and start time. checkTasks prunes the entries older than MAX_AGE, and describe lists the
 * remaining ones with their age. Every access holds the map's lock.
 */
package com.rallerix.library;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Registry of the library's running tasks, each with its name and start time. checkTasks logs and
 * drops tasks that have run for more than ten minutes.
 */
public class TaskTracker
	{
	/**
	 * 10 × 60 × 1000 = 600000 ms.
	 */
	private static final long MAX_AGE = 10 * 60 * 1000L;

	/**
	 * Keys are compared with equals and hashCode: starting the same object again replaces its
	 * entry and resets its start time, and end on an object never started does nothing.
	 */
	private static final Map<Object, Task> _tasks = new HashMap<Object, Task>();

	private static class Task
		{
		final String name;
		final long started;

		Task(String name, long started)
			{
			this.name = name;
			this.started = started;
			}
		}

	public static void start(Object task, String name) { track(task, name); }

	public static void end(Object task) { untrack(task); }

	/** Logs and drops the tasks older than ten minutes. */
	public static void checkTasks()
		{
		long now = System.currentTimeMillis();
		synchronized (_tasks)
			{
			Iterator<Task> tasks = _tasks.values().iterator();
			while (tasks.hasNext())
				{
				Task task = tasks.next();
				// The comparison is strict: a task exactly 600000 ms old is kept until a later
				// check.
				if (now - task.started > MAX_AGE)
					{
					Log2.info("Task " + task.name + " running for " + ((now - task.started) / 1000) + " s, dropped");
					// Removing through the iterator avoids ConcurrentModificationException.
					// Dropping only forgets the entry; the task itself keeps running.
					tasks.remove();
					}
				}
			}
		}

	/** The running tasks, one line each with the seconds they have run. */
	public static String describe()
		{
		long now = System.currentTimeMillis();
		StringBuilder text = new StringBuilder();
		synchronized (_tasks)
			{
			for (Task task : _tasks.values())
				text.append(task.name).append(": ").append((now - task.started) / 1000).append(" s\n");
			}
		return(text.toString());
		}

	private static void track(Object task, String name)
		{
		synchronized (_tasks)
			{
			_tasks.put(task, new Task(name, System.currentTimeMillis()));
			}
		}

	private static void untrack(Object task)
		{
		synchronized (_tasks)
			{
			_tasks.remove(task);
			}
		}
	}
