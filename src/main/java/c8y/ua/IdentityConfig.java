/*
 * Holds a certificate and a private key as Base64 text, along with a password and a flag recording
 * whether the key is AES-GCM encrypted. The getters on this class turn the stored text into raw
 * bytes.
 */
package c8y.ua;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.Base64;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.svenson.JSONProperty;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class IdentityConfig implements Serializable {

    private String cert;

    private String pk;

    private Boolean pkIsAESGCMEncrypted;

    private String password;

    /**
     * Both the svenson and the Jackson ignore marks keep these derived byte arrays out of JSON, so
     * only the encoded strings are written. A null field gives null, and text that is not valid
     * Base64 makes decode throw IllegalArgumentException.
     */
    @JSONProperty(ignore = true)
    @JsonIgnore
    public byte[] getCertificate() {
        if (cert == null) {
            return null;
        }
        return Base64.getDecoder().decode(cert);
    }

    @JSONProperty(ignore = true)
    @JsonIgnore
    public byte[] getPrivateKey() {
        if (pk == null) {
            return null;
        }

        return Base64.getDecoder().decode(pk);
    }
}
