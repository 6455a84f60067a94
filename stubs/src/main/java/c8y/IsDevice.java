// Stand-in: replacement of the platform client SDK, written from the gateway's calls.
package c8y;

/**
 * Empty c8y_IsDevice fragment that marks a managed object as a device.
 */
public class IsDevice {
}
