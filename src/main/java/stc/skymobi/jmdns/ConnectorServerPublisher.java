/*
 * Advertises a JMX connector server over multicast DNS as a service of type _jmxsrv._tcp.local.,
 * with the connector's address as the "jmxurl" text property. Registration runs once, from the
 * constructor, and only when the JmDNS instance, the connector and its address are all non-null.
 * Failures are logged rather than thrown, so construction always succeeds. stop() then unregisters
 * the services and closes the JmDNS instance, which this publisher owns from then on.
 */
package stc.skymobi.jmdns;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.HashMap;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;
import javax.management.remote.JMXConnectorServer;

import org.jocean.util.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectorServerPublisher {

    private static final Logger LOG = LoggerFactory
            .getLogger(ConnectorServerPublisher.class);

    private static final String JMXSRV_TYPE = "_jmxsrv._tcp.local.";

    private final JMXConnectorServer _connectorServer;
    private JmDNS _jmdns;
    
    public ConnectorServerPublisher(final JmDNS jmdns,
            JMXConnectorServer connectorServer) {
        this._jmdns = jmdns;
        this._connectorServer = connectorServer;
        // If either is missing nothing is registered, yet stop() still closes a non-null JmDNS.
        if (null != this._jmdns && null != this._connectorServer) {
            try {
                this.init();
            } catch (IOException e) {
                LOG.warn("exception when init, detail: {}",
                        ExceptionUtils.exception2detail(e));
            }
        }
        else {
            LOG.warn("ConnectorServerPublisher disabled bcs jmdns or connectorServer is null. detail: jmdns {}, connectorServer {}", 
                    this._jmdns, this._connectorServer);
        }
    }
    
    private void init() throws IOException {
        if (null != this._connectorServer.getAddress()) {
            final HashMap<String, String> values = new HashMap<String, String>();
            values.put("jmxurl", this._connectorServer.getAddress().toString());
            final ServiceInfo jmxservice =
                ServiceInfo.create(JMXSRV_TYPE, genName(), 0, 0, 0, values);
            if (LOG.isDebugEnabled()) {
                LOG.debug("create ServiceInfo {} for connectorServer {}",
                    jmxservice, this._connectorServer);
            }
            this._jmdns.registerService(jmxservice);
            if (LOG.isDebugEnabled()) {
                LOG.debug("register ServiceInfo {} succeed", jmxservice);
            }
        }
        else {
            LOG.warn("ConnectorServerPublisher disabled bcs ConnectorServer {}'s address is null", 
                    this._connectorServer);
        }
    }
    
    public void stop() {
        // Null only when the constructor received none, so there is nothing to release.
        if (null == this._jmdns) {
            return;
        }
        // Removes every service on this JmDNS instance, not just the one added here, before
        // closing it.
        this._jmdns.unregisterAllServices();
        try {
            _jmdns.close();
        } catch (IOException e) {
            LOG.warn("exception when stop, detail: {}",
                    ExceptionUtils.exception2detail(e));
        }
    }
    
    private String genName() {
        return ManagementFactory.getRuntimeMXBean().getName();
    }
}
