/*
 * Checks one partner of a transaction on a given side: first its transport settings through
 * ServerValidator, then, if those pass, whether the key the transaction needs from that partner is
 * present. Returns an error message, or null when nothing is wrong.
 */
package diplomat.server.validation;

import diplomat.common.Partner;
import diplomat.common.DestinationType;
import diplomat.common.KeyReference;

class PartnerKeyValidator {
    private Partner partner;
    private DestinationType side;
    private KeyReference transaction;
    
    public PartnerKeyValidator(Partner partner, DestinationType side, KeyReference transaction) {
        this.partner = partner;
        this.side = side;
        this.transaction = transaction;
    }
    
    public String validate() {
        String error = new ServerValidator(partner.getTransport(), side).validate();
        // Key checks apply only when the transaction names this partner and does not use
        // command-line PGP; a source partner then needs a signature key when signing, a
        // destination partner an encryption key when encrypting.
        if (error == null && transaction.referencesPartner(partner.getPartnerName())
                && !transaction.usesCommandLinePgp()) {
            if (side == DestinationType.SOURCE
                    && transaction.isSign()
                    && partner.getSignatureKey() == null) {
                error = "The source partner's signature key is referenced by the transaction. It cannot be null";
            }
            if (side == DestinationType.DESTINATION
                    && transaction.isEncrypt()
                    && partner.getEncryptionKey() == null) {
                error = "The destination partner's encryption key is referenced by the transaction. It cannot be null";
            }
        }
        return error;
    }
}
