/*
 * Callback interface that receives raw byte arrays from a link.
 */
package cfm.portal;

import java.util.EventListener;

public interface DataListener extends EventListener {

    public void recieveLinkData(byte[] data);
}
