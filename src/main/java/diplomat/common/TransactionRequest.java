package diplomat.common;

import diplomat.model.ConnectionType;
import diplomat.model.Direction;
import lombok.Getter;
import lombok.Setter;

/**
 * A request about transactions (file-transfer job definitions): create, save, delete, list and find.
 */
@Getter
@Setter
public class TransactionRequest extends Request {
    private KeyReference keyReference;
    private String transactionId;
    /** Direction of a new transaction. */
    private Direction am;
    private boolean overwrite;
    /** New id for save-as and copy. */
    private String name;
    private String sender;
    /** Partner id. */
    private String recipient;
    private String group;
    private String key;
    private ConnectionType inboundRef;
    /** Connection value matched with inboundRef. */
    private String direction;

    public TransactionRequest(int type) {
        super(type);
    }
}
