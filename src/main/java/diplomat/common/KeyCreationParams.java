package diplomat.common;

/** The settings for generating an OpenPGP key pair; read only by the key-generation engine. */
public class KeyCreationParams implements java.io.Serializable {
}
