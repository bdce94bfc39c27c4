/*
 * Tests that PartnerKeyValidator.validate returns the message of the first problem it finds with
 * one side of a transaction, or null when there is none. Each test builds partners with the
 * partner helper and links them with the transaction helper. It then changes one setting on the
 * partner or the transaction and compares the exact message.
 */
package diplomat.server.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import diplomat.common.CloudSpec;
import diplomat.common.DatabaseDestination;
import diplomat.common.DestinationType;
import diplomat.common.KeySet;
import diplomat.common.KeyReference;
import diplomat.common.Partner;
import diplomat.common.SecretKey;
import diplomat.model.Direction;

import org.junit.jupiter.api.Test;

/**
 * The check of one partner of a transaction: its transport first, then the OpenPGP key the
 * transaction needs from that side.
 */
class PartnerKeyValidatorTest
{
    /**
     * Starts each partner with an empty CloudSpec transport and an empty KeySet. The null result
     * at the source check shows that this transport passes, so a fresh partner can fail only on
     * its keys.
     */
    private static Partner partner( String id )
    {
        Partner partner = new Partner();
        partner.setId( id );
        partner.setTransport( new CloudSpec() );
        partner.setKeyPair( new KeySet() );
        return partner;
    }

    /**
     * Links the partners by id rather than by object, so changing a partner id later changes which
     * partner the transaction names. Both the sign and encrypt flags start true, so each side has
     * a key it must supply.
     */
    private static KeyReference transaction( Partner source, Partner destination )
    {
        KeyReference transaction = new KeyReference( Direction.OUTBOUND, "partnerKeyValidatorTest" );
        transaction.setSourcePartnerId( source.getId() );
        transaction.setDestinationPartnerId( destination.getId() );
        transaction.setSignAuthenticate( true );
        transaction.setEncryptDecrypt( true );
        return transaction;
    }

    @Test
    void missingKeyIsReportedForItsSide()
    {
        Partner source = partner( "source" );
        Partner destination = partner( "destination" );
        KeyReference transaction = transaction( source, destination );

        // With a fresh KeySet, each side reports only its own missing key. The source side asks
        // for the signature key and the destination side asks for the encryption key, each with
        // its own wording.
        assertEquals( "The source partner's signature key is referenced by the transaction. It cannot be null",
                new PartnerKeyValidator( source, DestinationType.SOURCE, transaction ).validate() );
        assertEquals( "The destination partner's encryption key is referenced by the transaction. It cannot be null",
                new PartnerKeyValidator( destination, DestinationType.DESTINATION, transaction ).validate() );

        // A source is not asked for an encryption key, nor a destination for a signature key
        source.getKeyPair().setSecretKey( new SecretKey() );
        // A SecretKey alone satisfies the source side, even though encryption is still switched
        // on, because the encryption key is asked of the destination.
        assertNull( new PartnerKeyValidator( source, DestinationType.SOURCE, transaction ).validate() );
        // Encryption is the destination's only key need here. With it off, the destination passes,
        // although signing is still on and it has no keys.
        transaction.setEncryptDecrypt( false );
        assertNull( new PartnerKeyValidator( destination, DestinationType.DESTINATION, transaction ).validate() );
    }

    @Test
    void transportErrorComesFirst()
    {
        Partner destination = partner( "destination" );
        // A DatabaseDestination with no directory fails its transport check. This message wins
        // even though the destination's encryption key is also missing, which shows the transport
        // is checked before any key.
        destination.setTransport( new DatabaseDestination() );
        KeyReference transaction = transaction( partner( "source" ), destination );
        assertEquals( "Local network directory cannot be blank",
                new PartnerKeyValidator( destination, DestinationType.DESTINATION, transaction ).validate() );
    }

    @Test
    void keysAreNotCheckedForCommandLinePgpOrAPartnerTheTransactionDoesNotName()
    {
        Partner source = partner( "source" );
        KeyReference transaction = transaction( source, partner( "destination" ) );
        // With third-party encryption on, the source passes without a signature key, so keys are
        // skipped for command-line OpenPGP.
        transaction.setThirdPartyEncryption( true );
        assertNull( new PartnerKeyValidator( source, DestinationType.SOURCE, transaction ).validate() );

        transaction.setThirdPartyEncryption( false );
        // Once the transaction names a different source id, this partner is no longer checked for
        // keys. Playing the SOURCE role is not enough; the ids must match.
        transaction.setSourcePartnerId( "another" );
        assertNull( new PartnerKeyValidator( source, DestinationType.SOURCE, transaction ).validate() );
    }
}
