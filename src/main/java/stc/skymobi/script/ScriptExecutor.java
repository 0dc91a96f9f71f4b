package stc.skymobi.script;

import bsh.EvalError;
import bsh.Interpreter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.management.Notification;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jmx.export.notification.NotificationPublisher;
import org.springframework.jmx.export.notification.NotificationPublisherAware;

import stc.skymobi.util.ConcurrentByteArraysOutputStream;
import stc.skymobi.util.Pair;
import stc.skymobi.util.Triple;

/**
 * Runs zipped BeanShell blocks on a single dedicated thread and reports script output and errors
 * as "script.execute" JMX notifications.
 */
public class ScriptExecutor implements NotificationPublisherAware {
	private final static Logger logger = LoggerFactory
			.getLogger(ScriptExecutor.class);

	/**
	 * MBean notification support
	 */
	private NotificationPublisher notificationPublisher;

	/**
	 * Instance of this class can be configured with a NotificationPublisher
	 * implementor instance. This {@link NotificationPublisherAware} interface
	 * has a standard (setter) injection method that is defined for any target
	 * bean that is willing to interface with a Spring {@link NotificationPublisher}.
	 * <p>
	 * Implementors of this interface must guarantee the delivery of the MBean
	 * container's <code>NotificationPublisher</code> instance to an instance of
	 * this class. <code>NotificationPublisherAware</code> integrates exported
	 * beans with the JMX notification infrastructure. The
	 * <code>NotificationPublisher</code> interface defines a mechanism to send
	 * {@link Notification} instance and register them as MBean notifications
	 * through the <code>Notification</code> element of the MBean descriptor.
	 * 
	 */
	public void setNotificationPublisher(
			NotificationPublisher notificationPublisher) {
		this.notificationPublisher = notificationPublisher;
	}

	/** The sequence number to publish */
	private final AtomicLong sequenceNumber = new AtomicLong(0);

	/**
	 * Publish script content through MBean notification
	 * 
	 * @param msg
	 *            The content to publish
	 */
	private void publishStringNotification(final String msg) {
		// Sequence numbers start at 0 and rise by one per notification. setNotificationPublisher
		// must have been called first, because the publisher is used without a null check.
		final Notification notification = new Notification("script.execute",
				this, sequenceNumber.getAndIncrement(), msg);
		notificationPublisher.sendNotification(notification);
	}

	/**
	 * initialize a single-thread ExecutorService
	 * 
	 * @param threadName
	 *            The thread name of the single-thread ExecutorService
	 * @return the single-thread ExecutorService initialized
	 */
	private static ExecutorService initSingleExecutor(final String threadName) {
		// One worker thread: tasks run one at a time, in submission order.
		ExecutorService ret = Executors.newFixedThreadPool(1,
				new ThreadFactory() {

					@Override
					public Thread newThread(Runnable r) {
						ClassLoader cl = Thread.currentThread()
								.getContextClassLoader();
						if (logger.isDebugEnabled()) {
							logger.debug(new StringBuilder(threadName).append(
									" try create thread, current thread's classloader: {}")
									.toString(), cl);
						}
						return new Thread(r, threadName);
					}
				});

		// Submitting an empty task and waiting makes the pool create its thread now, from the
		// constructing thread, so the worker takes that thread's context class loader.
		Future<?> future = ret.submit(new Runnable() {

			@Override
			public void run() {
				if (logger.isDebugEnabled()) {
					logger.debug(new StringBuilder(threadName).append(
							" init thread call").toString());
				}
			}
		});
		try {
			future.get();
		} catch (InterruptedException e) {
			logger.error("failed to init {} for {}", threadName, e);
		} catch (ExecutionException e) {
			logger.error("failed to init {} for {}", threadName, e);
		}

		return ret;
	}

	/** The Executor to run the script */
	private ExecutorService runScriptExecutor = null;

	/**
	 * The Executor to publish the content from BeanShell PrintStream
	 * asynchronously
	 */
	private ExecutorService bshPrintExecutor = null;
	/** The timeout value to fetch the content of BeanShell PrintStream */
	private long asyncPrintTimeout = 100;

	/**
	 * Public constructor
	 */
	public ScriptExecutor() {
		runScriptExecutor = initSingleExecutor("ScriptExecutor: run bsh script thread");
		bshPrintExecutor = initSingleExecutor("ScriptExecutor: publish bsh's print content thread");
	}

	/**
	 * Interrupts any running script or print task. After this, executeScript fails because the
	 * executor is null.
	 */
	public void close() {
		if (null != runScriptExecutor) {
			this.runScriptExecutor.shutdownNow();
			this.runScriptExecutor = null;
		}

		if (null != bshPrintExecutor) {
			this.bshPrintExecutor.shutdownNow();
			this.bshPrintExecutor = null;
		}
	}

	/**
	 * Publish content from BeanShell PrintStream, decoded with the platform
	 * default charset.
	 * @param prefix
	 *            The prefix string of the print content
	 * @param bytes
	 *            The raw content of the PrintStream
	 */
	private void publishPrintContent(final String prefix, final byte[] bytes) {
		// Example: prefix "a.bsh" and bytes "hi" give "[a.bsh]:hi".
		publishStringNotification(new StringBuilder("[").append(prefix).append("]:").append(new String(bytes))
				.toString());
	}

	/** Fetch the content from the BeanShell PrintStream asynchronously */
	private void startAsyncPrintPublish(final AtomicBoolean isRunning,
			final String prefix,
			final ConcurrentByteArraysOutputStream outputStream) {
		// Each task polls once, then resubmits itself while isRunning is set. So only one poll
		// task per script is pending, and the single print thread keeps chunks in order.
		bshPrintExecutor.submit(new Runnable() {

			public void run() {
				try {
					byte[] bytes = outputStream.poll(asyncPrintTimeout);
					if (null != bytes) {
						publishPrintContent(prefix, bytes);
					} else {
						if (logger.isTraceEnabled()) {
							logger.trace(new StringBuilder("[").append(prefix)
									.append("]'s sync print has !NO! content, goto next round.")
									.toString());
						}
					}
				} catch (InterruptedException e) {
					if (logger.isInfoEnabled()) {
						logger.info(new StringBuilder("[").append(prefix)
								.append("]'s async print fetch interrupted.")
								.toString());
					}
				} finally {
					if (isRunning.get()) {
						startAsyncPrintPublish(isRunning, prefix, outputStream);
					} else {
						// Final round after the script ended: chunks written just before the end
						// are drained here and published one notification each.
						if (outputStream.getByteArrayCount() > 0) {
							List<byte[]> contents = new ArrayList<byte[]>();
							if (outputStream.drainTo(contents) > 0) {
								for (byte[] bytes : contents) {
									publishPrintContent(prefix, bytes);
								}
							}
						}
						if (logger.isInfoEnabled()) {
							logger.info(new StringBuilder("[").append(prefix)
									.append("]'s sync print publish stopped.")
									.toString());
						}
					}
				}
			}
		});
	}

	/*
	 * Unzip the bytes into a list of (entry name, UTF-8 content) pairs, skipping
	 * empty entries, together with the total unzipped size. Returns null when no
	 * content was found, or when the bytes can't be unzipped whole.
	 */
	private Pair<List<Pair<String, String>>, Long> unzipBytes(final byte[] ziped) {
		List<Pair<String, String>> stringPairs = new ArrayList<Pair<String, String>>();
		
		ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(ziped));

		long unzipedSize = 0;
		try {
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				String name = entry.getName();
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				int value;
				while ((value = in.read()) != -1) {
					bos.write(value);
				}

				// Entries with no bytes, such as directories, are neither kept nor counted in the
				// size.
				if (bos.size() > 0) {
					unzipedSize += bos.size();
					String content = bos.toString("UTF-8");
					stringPairs.add(Pair.of(name, content));
				}
				in.closeEntry();
			}
		} catch (Exception e) {
			logger.error("error in unzip bytes {}", e);
			publishStringNotification(new StringBuilder("error in unzip bytes: ").append(e).toString());
			// One failure discards every entry, including those already read.
			return null;
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				logger.error("error in close unzip bytes stream {}", e);
			}
		}
		// Every kept entry has at least one byte, so a non-null result has a size above zero and
		// callers' ratios never divide by zero.
		if (stringPairs.isEmpty()) {
			return null;
		}
		return Pair.of(stringPairs, unzipedSize);
	}

	private void processVars(Interpreter inter, final byte[] ziped) {
		final Pair<List<Pair<String, String>>, Long> ret = unzipBytes(ziped);

		if (null == ret) {
			return;
		}

		for (Pair<String, String> pair : ret.getFirst()) {
			try {
				// Each entry name becomes a String variable holding the entry text; a later entry
				// with the same name replaces the earlier value.
				inter.set(pair.getFirst(), pair.getSecond());
			} catch (EvalError e) {
				logger.error("error in inter.set: {}", e);
				publishStringNotification(new StringBuilder("error in inter.set: ").append(e).toString());
			}
		}
		// Ratio example: 300 zipped bytes of 1200 unzipped bytes gives 0.25.
		publishStringNotification(new StringBuilder("vars compressed size : ")
				.append(ziped.length).append(" / org size :")
				.append(ret.getSecond()).append(" / compress ratio:")
				.append((float) ziped.length / ret.getSecond()).append("\r\n").toString());
	}

	private void processListVars(Interpreter inter, final String varname,
			final byte[] ziped) {
		final Pair<List<Pair<String, String>>, Long> ret = unzipBytes(ziped);

		if (null == ret) {
			return;
		}

		try {
			// The variable holds the (entry name, text) pairs in zip order.
			inter.set(varname, ret.getFirst());
		} catch (EvalError e) {
			logger.error("error in inter.set: {}", e);
			publishStringNotification(new StringBuilder("error in inter.set: ").append(e).toString());
		}
		publishStringNotification(new StringBuilder("listvar [").append(varname) 
				.append("] compressed size : ").append(ziped.length)
				.append(" / org size :").append(ret.getSecond())
				.append(" / compress ratio:")
				.append((float) ziped.length / ret.getSecond()).append("\r\n")
				.toString());
	}

	private void processScripts(Interpreter inter, final ConcurrentByteArraysOutputStream outputStream, final byte[] ziped) {
		final Pair<List<Pair<String, String>>, Long> ret = unzipBytes(ziped);

		if (null == ret) {
			return;
		}
		
		for (Pair<String, String> pair : ret.getFirst()) {
			// A fresh flag per script, so each script's print loop stops on its own; the entry
			// name becomes the print prefix.
			final AtomicBoolean isRunning = new AtomicBoolean(true);
			try {
				// Started before eval so output is published while the script is still running.
				startAsyncPrintPublish(isRunning, pair.getFirst(), outputStream);
				inter.eval(pair.getSecond());
			} catch (EvalError e) {
				logger.error("error in inter.eval: {}", e);
				publishStringNotification(new StringBuilder("error in inter.eval: ").append(e).toString());
			} finally {
				// Cleared even after an EvalError, so the print loop always ends with its final
				// drain.
				isRunning.set(false);
			}
		}
		publishStringNotification(new StringBuilder("scripts compressed size : ")
				.append(ziped.length).append(" / org size :")
				.append(ret.getSecond()).append(" / compress ratio:")
				.append((float) ziped.length / ret.getSecond()).append("\r\n").toString());
	}

	/**
	 * Execute a sequence of script blocks.
	 * 
	 * @param zipedTexts
	 *            A sequence of script blocks. Each block must have value like:
	 *            Triple<T1, T2, T3>, T1 is the type of the block, its value can
	 *            be one of "var", "listvar:VAR_NAME_OF_LIST_VARIANT" or "script" 
	 *            ; T2 is the zipped block content, each zip entry of it
	 *            is handled as one var / script; T3 is not used
	 * @return always null, results are published as notifications
	 * 
	 * @see publishStringNotification(String msg)
	 */
	private String doExecuteScript(
			final List<Triple<String, byte[], byte[]>> zipedTexts) {
		
		// One interpreter and output stream per call. Vars set by earlier blocks are visible to
		// later scripts of the same call, and nothing carries over to the next call.
		ConcurrentByteArraysOutputStream outputStream = new ConcurrentByteArraysOutputStream();

		Interpreter inter = new Interpreter();
		inter.setOut(new PrintStream(outputStream));
		
		try {
			for (Triple<String, byte[], byte[]> tuple : zipedTexts) {
				String type = tuple.getFirst();
				byte[] ziped = tuple.getSecond();
				// "listvar:" is 8 characters, so "listvar:files" sets a variable named "files".
				// Unknown types are skipped with no notice.
				if (type.startsWith("listvar:")) {
					processListVars(inter, type.substring(8), ziped);
				} else if ("var".equals(type)) {
					// each zip entry becomes a variable named after the entry
					processVars(inter, ziped);
				} else if ("script".equals(type)) {
					// each zip entry is evaluated as a script
					processScripts(inter, outputStream, ziped);
				}
			}

			return null;
		} catch (Exception e) {
			logger.error("error in execute script", e);
			publishStringNotification(new StringBuilder("error in execute script: ").append(e).toString());
		}

		return null;
	}
	
	/**
	 * Submit the script blocks to the executor, and wait until the execution end
	 * 
	 * @param zipedTexts
	 *            A sequence of script blocks. Each block must have value like:
	 *            Triple<T1, T2, T3>, T1 is the type of the block, its value can
	 *            be one of "var", "listvar:VAR_NAME_OF_LIST_VARIANT" or "script" 
	 *            ; T2 is the zipped block content, each zip entry of it
	 *            is handled as one var / script; T3 is not used
	 * @return always null, results are published as notifications
	 *            
	 * @see doExecuteScript(final List<Triple<String, byte[], byte[]>> zipedTexts)
	 */
	public String executeScript(
			final List<Triple<String, byte[], byte[]>> zipedTexts)
			throws Exception {
		// Blocks the caller until the script thread finishes. Calls from several callers run one
		// after another, and a failure inside the task comes back as an ExecutionException.
		return runScriptExecutor.submit(new Callable<String>() {

			@Override
			public String call() throws Exception {
				return doExecuteScript(zipedTexts);
			}
		}).get();
	}
	
	/**
	 * @return The timeout value to fetch the content of BeanShell PrintStream
	 */
	public long getAsyncPrintTimeout() {
		return asyncPrintTimeout;
	}
	
	/**
	 * @param asyncPrintTimeout The timeout value to fetch the content of BeanShell PrintStream
	 */
	public void setAsyncPrintTimeout(final long asyncPrintTimeout) {
		// Used from the next poll round on.
		this.asyncPrintTimeout = asyncPrintTimeout;
	}
}
