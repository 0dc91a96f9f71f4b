package stc.skymobi;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Starts the agent from agent.xml and keeps it running until the process is stopped.
 */
public class AgentMain {

    public static void main(final String[] args) throws InterruptedException {
        new ClassPathXmlApplicationContext("agent.xml").registerShutdownHook();
        // Blocks forever; the shutdown hook closes the context when the process stops.
        Thread.currentThread().join();
    }
}
