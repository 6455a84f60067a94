/*
 * Static null-handling helpers: null-safe equality, null defaults, and a host name lookup that
 * prefers the Environment's HOSTNAME property over the machine's own name.
 */
package com.selvavel.common.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.commons.lang3.StringUtils;
import org.springframework.core.env.Environment;

public abstract class CoreUtils
{

	protected CoreUtils()
	{
		// do nothing
	}

	public static <T> boolean areEqual(T o1, T o2)
	{
		// Two nulls are equal; otherwise o1's equals decides, so argument order matters for
		// asymmetric equals.
		return o1 == null ? o2 == null : o1.equals(o2);
	}

	public static int nvl(Integer value, int defaultValue)
	{
		return value == null ? defaultValue : value.intValue();
	}

	public static long nvl(Long value, long defaultValue)
	{
		return value == null ? defaultValue : value.longValue();
	}

	public static <T> T nvl(T value, T defaultValue)
	{
		return value == null ? defaultValue : value;
	}
	
    public static String resolveHostname(Environment environment) {        
    	try {
            String hostname = environment.getProperty("HOSTNAME");
            // A missing or whitespace-only HOSTNAME falls back to the local host name.
            return StringUtils.isNotBlank(hostname) ? hostname : InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            // Reached only when the local host lookup fails.
            return "localhost";
        }
    }

}
