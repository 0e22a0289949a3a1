/*
 * Empty abstract base for MessageBuilder; subclasses implement every interface method.
 */
package cfm.message;

public abstract class AbstractMessageBuilder implements MessageBuilder {

 
}
