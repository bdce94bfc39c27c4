package diplomat.common.exceptions;

import diplomat.common.PartnerType;
import diplomat.common.ServerException;
import diplomat.model.Direction;
import lombok.Getter;
import lombok.Setter;

/**
 * Thrown when an id or name is already taken; says what holds it (a key pair or a public key, the
 * partner type, or the transaction direction).
 */
public class DuplicateIdException extends ServerException {

    @Setter
    @Getter
    private boolean secretKey;
    @Setter
    @Getter
    private PartnerType partnerType;
    @Setter
    @Getter
    private Direction direction;

    public DuplicateIdException(String message) {
        super(message);
    }
}
