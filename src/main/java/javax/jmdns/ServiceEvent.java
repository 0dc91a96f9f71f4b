package javax.jmdns;

import java.util.EventObject;

/**
 * ServiceEvent.
 * 
 */
public abstract class ServiceEvent extends EventObject implements Cloneable {
	private static final long serialVersionUID = -8558445644541006271L;
	
    /**
     * Create a ServiceEvent
     * 
     * @param source The DNS that discovers the related service Info.
     */
    public ServiceEvent(Object source) {
        super(source);
    }

    /**
     * Returns the jmdns engine.
     */
    public abstract JmDNS getDNS();

    /**
     * Returns the fully qualified type of the service.
     */
    public abstract String getType();

    /**
     * Service name.
     */
    public abstract String getName();

    /**
     * Returns the service info record, or null if the service could not be
     * resolved.
     */
    public abstract ServiceInfo getInfo();

    /**
     * Provides a copy of this <code>ServiceEvent</code>.
     * 
     * @return copy
     */
    @Override
    public ServiceEvent clone() {
        try {
            // super.clone() makes a shallow copy, so the copy shares its source and any field
            // references with this event. The class implements Cloneable, so the catch branch is
            // not expected to run.
            return (ServiceEvent) super.clone();
        }
        catch (CloneNotSupportedException exception) {
            // Not going to happen ;)
            return null;
        }
    }

}
