/*
 * A class with no members and no behaviour.
 */
package cfm.device;

public class SystemInfo {
}
