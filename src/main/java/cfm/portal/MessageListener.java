/*
 * Callback interface that receives parsed Message objects from a link.
 */
package cfm.portal;

import cfm.message.Message;

import java.util.EventListener;

public interface MessageListener extends EventListener {

    public void recieveLinkMessage(Message message);
}
