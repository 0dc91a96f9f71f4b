/*
 * Runs a BeanShell interpreter on its own thread, feeds it text through a byte queue, and
 * publishes what it prints as JMX notifications. inputIntoBsh encodes text into _inputBytes. The
 * interpreter thread drains that queue through ByteQueueInputStream, UTF-8 decoding and
 * CommandLineReader, and writes output and errors into _outputByteArrays. A second single-thread
 * executor loops in startAsyncPublish and sends output chunks through the Spring-supplied
 * NotificationPublisher once one is set. execute evaluates scripts on the caller's thread, and
 * resetBsh swaps in a new console interpreter.
 */
package stc.skymobi.bsh;

import bsh.Interpreter;

import java.io.FilterReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicReference;

import javax.management.Notification;

import org.jocean.util.ExceptionUtils;
import org.jocean.util.VersionableAsString;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jmx.export.notification.NotificationPublisher;
import org.springframework.jmx.export.notification.NotificationPublisherAware;

import stc.skymobi.util.ConcurrentByteArraysOutputStream;

public class BshConsole implements NotificationPublisherAware, VersionableAsString {

    private final static Logger LOG = LoggerFactory
            .getLogger(BshConsole.class);
	
    @Override
    public void setNotificationPublisher(NotificationPublisher notificationPublisher) {
        this._notificationPublisher = notificationPublisher;
    }

	public BshConsole() {
        // Order matters here: createAndRunBshInterpreter submits to _runbsh, so _runbsh must exist
        // first, and startAsyncPublish needs _runpublish. Field initializers such as _inputBytes
        // have already run by now, even though they are declared at the end.
        this._runbsh = initSingleExecutor("bsh executor");
        this._runInterpreterFuture.set(createAndRunBshInterpreter());
        this._runpublish = initSingleExecutor("bsh output publish executor");
        
        startAsyncPublish();
	}

    @Override
    public String getVersion() {
        return "0.0.1";
    }

    private Future<?> createAndRunBshInterpreter() {
        try {
            // One PrintStream serves as both output and error stream, so errors are published too.
            // It encodes with the platform default charset, the same one new String(bytes) decodes
            // with when publishing.
            final PrintStream out = new PrintStream(this._outputByteArrays);
            final Interpreter interpreter = new Interpreter(
                    new CommandLineReader(new InputStreamReader(new ByteQueueInputStream(this._inputBytes),   "UTF-8")),
                    out,
                    out,
                    true);
            interpreter.setExitOnEOF(false);
            interpreter.getNameSpace().importCommands("stc.skymobi.bsh.cmds");
            // The interpreter is stored before its run is submitted, so execute switches to it at
            // once, even while an earlier run may still be finishing.
            this._interpreterRef.set(interpreter);
            // _runbsh has one thread, so this run starts only after any earlier interpreter's
            // run() returns.
            return this._runbsh.submit(new Runnable() {
                @Override
                public void run() {
                    interpreter.run(); 
                }});
        } catch (UnsupportedEncodingException e) {
            LOG.error("exception when create Interpreter, detail: {}",
                    ExceptionUtils.exception2detail(e));
            throw new RuntimeException(e);
        }
    }
    
    private void startAsyncPublish() {
        this._runpublish.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // Returning still reaches the finally block, which resubmits the task, so this
                    // acts as a 100 ms polling wait rather than an exit.
                    if (null == _notificationPublisher) {
                        // keep the output until a publisher is set
                        Thread.sleep(100);
                        return;
                    }
                    final byte[] bytes = _outputByteArrays.poll(1000);
                    if (null != bytes) {
                        // _notifSequence is touched only by tasks on the single publish thread, so
                        // a plain long increment is enough. Numbering starts at 0.
                        _notificationPublisher.sendNotification(
                            new Notification(
                                "bsh.output",      //        String type, 
                                "UnitAdmin",       //        Object source, 
                                _notifSequence++,  //        long sequenceNumber, 
                                new String(bytes)  //        Object userData
                                ));
                    }
                    else {
                        if (LOG.isTraceEnabled()) {
                            LOG.trace("async print has !NO! content, goto next round.");
                        }
                    }
                } catch (InterruptedException e) {
                    if (LOG.isInfoEnabled()) {
                        LOG.info("async print fetch interrupted.");
                    }
                    return;
                }
                finally {
                    // Every run ends by submitting the next one, including the waiting and
                    // interrupted cases, which keeps the loop going on the publish thread.
                    startAsyncPublish();
                }
            }});
    }
    
	public void stop() {
		if (null != this._runbsh) {
			// shutdownNow interrupts the interpreter thread, which is usually blocked in the
			// queue's take; ByteQueueInputStream turns that into a RuntimeException.
			this._runbsh.shutdownNow();
		}
		if (null != this._runpublish) {
			this._runpublish.shutdownNow();
		}
	}

	public void resetBsh() {
	    // Clearing the reference first makes a concurrent resetBsh see null and back off, so only
	    // one caller creates the replacement. The old future is not cancelled.
	    final Future<?> current = this._runInterpreterFuture.getAndSet(null);
	    if (null != current) {
	        // ends the current interpreter's run: see inputIntoBsh
	        this._inputBytes.add((byte)-1);
	        this._runInterpreterFuture.set(createAndRunBshInterpreter());
	    }
	    else {
	        LOG.warn("other resetInterpreter IN-PROGRESS, just ignore this call");
	    }
	}

    public void inputIntoBsh(final String input) {
        try {
            // UTF-8 never produces the byte 0xFF, so the -1 marker cannot clash with encoded text.
            // An empty string queues only the marker, which is then the first byte a read gets, so
            // it reads as end of stream like the one resetBsh queues.
            final byte[] bytes = input.getBytes("UTF-8");
            final List<Byte> byteList = new ArrayList<Byte>(bytes.length);
            for (byte b : bytes) {
                byteList.add(b);
            }
            // a -1 byte ends the interpreter's read of this input; it reads as
            // end of stream only where it is the first byte a read gets
            byteList.add((byte)-1);
            this._inputBytes.addAll(byteList);
        } catch (UnsupportedEncodingException e) {
            LOG.error("exception when getBytes, detail: {}",
                    ExceptionUtils.exception2detail(e));
        }
    }

    public String execute(final String[] vars, final String[] scripts, final boolean useSeparateInterpreter) {
        final Interpreter interpreter = gainInterpreter(useSeparateInterpreter);
        if (null != vars) {
            // vars holds name/value pairs, a trailing unpaired name is ignored
            for (int idx = 0; idx < vars.length / 2 * 2; idx += 2) {
                try {
                    interpreter.set(vars[idx], vars[idx + 1]);
                } catch (Exception e) {
                    LOG.error("exception when set var {} with value {}, detail: {}",
                            vars[idx], vars[idx + 1], ExceptionUtils.exception2detail(e));
                }
            }
        }
        Object retval = null;
        String failure = null;
        if (null != scripts) {
            // Every script runs even after one fails. retval keeps the last successful result, and
            // failure keeps only the message for the last failing index, which then discards
            // retval.
            for (int idx = 0; idx < scripts.length; idx++) {
                try {
                    retval = interpreter.eval(scripts[idx]);
                } catch (Exception e) {
                    LOG.error("exception when execute [{}] scripts, detail: {}",
                            idx, ExceptionUtils.exception2detail(e));
                    failure = "exception when execute [" + idx + "] scripts: " + e;
                }
            }
        }
        if (null != failure) {
            throw new RuntimeException(failure);
        }
        return (null != retval) ? retval.toString() : null;
    }

    private Interpreter gainInterpreter(final boolean useSeparateInterpreter) {
        if (useSeparateInterpreter) {
            // A fresh interpreter gets none of the setup from createAndRunBshInterpreter. It has
            // no imported stc.skymobi.bsh.cmds commands, and it does not write into the published
            // stream.
            return new Interpreter();
        }
        final Interpreter interpreter = this._interpreterRef.get();
        return (null != interpreter) ? interpreter : new Interpreter();
    }

    private static ExecutorService initSingleExecutor(final String threadName) {
        final ExecutorService executor = Executors.newFixedThreadPool(1, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, threadName);
            }});
        // run one task up front so the worker thread is created now
        final Future<?> future = executor.submit(new Runnable() {
            @Override
            public void run() {
                if (LOG.isDebugEnabled()) {
                    LOG.debug(threadName + " init thread call");
                }
            }});
        try {
            // Waiting ensures the named thread exists before the executor is returned. A failure
            // is only logged.
            future.get();
        } catch (Exception e) {
            LOG.error("exception when init thread named {}, detail: {}",
                    threadName, ExceptionUtils.exception2detail(e));
        }
        return executor;
    }

    private static class ByteQueueInputStream extends InputStream {
        private final BlockingQueue<Byte>  _bytes;

        public ByteQueueInputStream(final BlockingQueue<Byte> bytes) {
            this._bytes = bytes;
        }
        
        @Override
        public int read() throws IOException {
            try {
                if (LOG.isTraceEnabled()) {
                    LOG.trace("try read int value");
                }
                // take blocks until a byte is queued. intValue keeps the sign, so the queued -1
                // comes back as -1, the end-of-stream value, and bytes 0x80 to 0xFE come back
                // negative. The default bulk read casts each later value back to a byte, so those
                // bytes pass through unchanged.
                final int value = this._bytes.take().intValue();
                if (LOG.isTraceEnabled()) {
                    LOG.trace("read int value: {}", value);
                }
                return value;
            } catch (InterruptedException e) {
                LOG.warn("exception when ByteQueueInputStream.read, detail: {}",
                        ExceptionUtils.exception2detail(e));
                throw new RuntimeException(e);
            }
        }
        
    }
    
	private static class CommandLineReader extends FilterReader
	{
		static final int normal = 0;
		static final int lastCharNL = 1;
		static final int sentSemi = 2;

		public CommandLineReader(Reader in)
		{
			super(in);
		}

		int state = lastCharNL;

		@Override
		public int read()
			throws IOException
		{
			if (state == sentSemi)
			{
				state = lastCharNL;
				return '\n';
			}

			int c;
			while ((c = in.read()) == '\r') ;
			
			if (c == '\n')
			{
				// A newline right after another newline, or at the very start, becomes ";" and
				// then "\n". For "a\n\nb" the reader returns a, \n, ;, \n, b, so an empty line
				// becomes an empty statement.
				if (state == lastCharNL)
				{
					c = ';';
					state = sentSemi;
				}
				else
				{
					state = lastCharNL;
				}
			}
			else
				state = normal;

			return c;
		}

		@Override
		public int read(char buff[], int off, int len)
			throws IOException
		{
			// Each call returns at most one character, so every character goes through the
			// translation in read().
			int b = read();
			if (b == -1)
				return -1;
			buff[off] = (char) b;
			return 1;
		}
	}

    private final AtomicReference<Future<?>>        _runInterpreterFuture = new AtomicReference<Future<?>>(null);
    private final AtomicReference<Interpreter>      _interpreterRef = new AtomicReference<Interpreter>(null);
    private final BlockingQueue<Byte>               _inputBytes = new LinkedBlockingQueue<Byte>();
	private final ConcurrentByteArraysOutputStream  _outputByteArrays = new ConcurrentByteArraysOutputStream();
	
	private final ExecutorService                   _runbsh;
	private final ExecutorService                   _runpublish;
	
	/**
	 * It is volatile because setNotificationPublisher writes it and the publish thread reads it.
	 */
	private volatile NotificationPublisher          _notificationPublisher;
	private long                                    _notifSequence = 0;
	
}
