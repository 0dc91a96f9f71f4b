/*
 * Lets BeanShell scripts call an operation on an MBean in the platform MBean server, with each
 * argument given as a JSON string. invoke picks the first operation whose name and parameter count
 * match. It parses each argument into the type that operation declares, invokes it, and prints the
 * result through the calling interpreter. When nothing matches, it prints a not-found line instead
 * of throwing.
 */
package stc.skymobi.bsh.cmds;

import bsh.CallStack;
import bsh.Interpreter;

import com.alibaba.fastjson.JSON;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;

import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.jocean.util.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.ClassUtils;

public class callmbean {

    private final static Logger LOG = LoggerFactory
            .getLogger(callmbean.class);

	public static void invoke(
			final Interpreter env, 
			final CallStack callstack,
			final String objname,
			final String methodName,
			final String[] methodParams) throws Exception {
	    final MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
	    final ObjectName on = ObjectName.getInstance(objname);
	    // A null params array counts as zero parameters, so it can only match operations that take
	    // no arguments.
	    final int methodParamsCount = null != methodParams ? methodParams.length : 0;
	    
	    if (LOG.isDebugEnabled()) {
	        LOG.debug("try to invoke {}.{} with {} params", objname, methodName, methodParamsCount);
	    }
	    final MBeanOperationInfo opInfo = getOperationInfo(mbs, on, methodName, methodParamsCount);
	    if (null != opInfo) {
	        try {
	            final List<Object> paramList = new ArrayList<Object>();
	            final List<String> signatureList = new ArrayList<String>();
	            final MBeanParameterInfo[] paramInfos = opInfo.getSignature();
	            
	            // The operation was chosen by methodParamsCount, so paramInfos has that many
	            // entries and indexing methodParams stays in range.
	            for (int idx = 0; idx < paramInfos.length; idx++) {
	                final MBeanParameterInfo paramInfo = paramInfos[idx];
	                // Spring's ClassUtils.forName also resolves primitive names, so for an "int"
	                // parameter the text "42" parses to the value 42.
	                paramList.add(JSON.parseObject(methodParams[idx], ClassUtils.forName(paramInfo.getType(), callmbean.class.getClassLoader())) );
	                
	                // The signature strings are passed back exactly as reported, so the server
	                // resolves the same operation.
	                signatureList.add(paramInfo.getType());
	            }
	            
	            final Object retVal = mbs.invoke(on, methodName, paramList.toArray(new Object[0]), signatureList.toArray(new String[0]));
	            
	            env.println(new StringBuilder().append("invoke ").append(objname)
	                    .append(".").append(methodName)
	                    .append(" return value(").append((null != retVal) ? retVal.toString(): "null")
	                    .append(")").toString());
	            return;
	        }
	        catch (Exception e) {
	            LOG.error("exception when invoke {}.{}, detail: {}", 
	                    objname, methodName, ExceptionUtils.exception2detail(e));
	            // The exception is rethrown after logging, so the calling script sees the failure.
	            throw e;
	        }
        }
        else {
            LOG.warn("can't found {}.{} with {} params, invoke failed.", objname, methodName, methodParamsCount);
            env.println(new StringBuilder()
                        .append(objname).append(".").append(methodName).append(" not found!")
                        .toString()
                    );
        }
    }

    private static MBeanOperationInfo getOperationInfo(
        final MBeanServer mbs, 
        final ObjectName on,
        final String methodName,
        final int paramCount
        ) throws Exception {
	    
	    // getMBeanInfo throws when the name is not registered. That case fails the call instead of
	    // reaching the not-found branch.
	    final MBeanInfo info = mbs.getMBeanInfo(on);
	    for ( MBeanOperationInfo op : info.getOperations()) {
	        if (op.getName().equals(methodName)
	                && op.getSignature().length==paramCount) {
	            return op;
	        }
	    }
	    return null;
	}

}
