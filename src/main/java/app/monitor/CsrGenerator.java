/*
 * Builds a PKCS#10 certificate signing request for a device and returns it with the device id as
 * JSON. createCsr generates an RSA key pair and signs a request with a fixed subject. It turns the
 * request into PEM text through writePemBlock and saves both keys as base64 in the store file at
 * MonitorAgent.storeFilePath. Any failing step ends the method early, leaving the JSON object
 * empty.
 */
package app.monitor;

import android.util.Log;

import com.lannebex.vdc.MonitorAgent;
import com.lannebex.vdc.RSAErrorCode;
import com.lannebex.vdc.RSAKeyGenUtils;
import com.lannebex.vdc.StoreFile;

import java.io.StringWriter;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.security.auth.x500.X500Principal;

import org.json.JSONObject;
import org.spongycastle.openssl.jcajce.JcaPEMWriter;
import org.spongycastle.operator.ContentSigner;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.pkcs.PKCS10CertificationRequest;
import org.spongycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.spongycastle.util.io.pem.PemObject;

public class CsrGenerator {

    private static final String TAG = "c.f.a.u";

    private static final String CERTIFICATE_REQUEST = "CERTIFICATE REQUEST";

    /**
     * Function to Generate CSR
     * @param     keySize
     * @param     deviceId
     * @return    JSONObject   JSONObject created.
     */
    public JSONObject createCsr(RSAKeyGenUtils.KeySize keySize, String deviceId) {
        // Callers get this same object on every path, so it holds "deviceId" and "csr" only when
        // all steps succeed and stays empty otherwise.
        JSONObject object = new JSONObject();
        try {
            String C = "US";
            String ST = "CA";
            String L = "Example City";
            String O = "Example Corp";
            String OU = "Example Web";
            String CN = "web_android";
            String EA = "abc.example";
            String signatureAlgorithm = "SHA256withRSA";
            // Produces a comma-separated distinguished name such as "C=US, ST=CA, ...,
            // EMAILADDRESS=abc.example", which X500Principal parses below.
            String subject = String.format(
                "C=%s, ST=%s, L=%s, O=%s, OU=%s, CN=%s, EMAILADDRESS=%s",
                C, ST, L, O, OU,
                CN, EA);
            KeyPair keyPair;
            keyPair = RSAKeyGenUtils.KeyGenration(keySize);
            if (keyPair == null) {
                return object;
            }
            PrivateKey privateKey = keyPair.getPrivate();
            PublicKey publicKey = keyPair.getPublic();
            if (privateKey == null || publicKey == null) {
                return object;
            }
            // A subject string that X500Principal cannot parse throws IllegalArgumentException,
            // which the outer catch logs, returning the empty object.
            X500Principal principal = new X500Principal(subject);
            JcaContentSignerBuilder signerBuilder = new JcaContentSignerBuilder(signatureAlgorithm);
            // The request embeds the public key and is signed with the matching private key using
            // SHA256withRSA, so a receiver can check that the requester holds the private key.
            ContentSigner signer = signerBuilder.build(privateKey);
            if (signer == null) {
                return object;
            }
            JcaPKCS10CertificationRequestBuilder p10Builder;
            PKCS10CertificationRequest csr;

            p10Builder = new JcaPKCS10CertificationRequestBuilder(principal, publicKey);
            csr = p10Builder.build(signer);
            if (csr == null) {
                return object;
            }
            // DER bytes of the request; writePemBlock base64-encodes them between BEGIN/END
            // CERTIFICATE REQUEST lines.
            byte[] csrBuf = csr.getEncoded();
            StringBuilder csrString = new StringBuilder();
            StringBuilder privateBase64 = new StringBuilder();
            StringBuilder publicBase64 = new StringBuilder();
            boolean success;
            success = writePemBlock(CERTIFICATE_REQUEST, csrBuf, csrString);
            if (!success) {
                return object;
            }
            // Fills the two builders with base64 forms of the key pair; a non-OK code stops before
            // anything is written to the store file.
            RSAErrorCode result = RSAKeyGenUtils.KeyPairObjToBase64(
                keyPair, publicBase64, privateBase64);
            if (result != RSAErrorCode.OK) {
                Log.e(TAG,
                    "Failed to convert keypair to base64 public key and private key");
                return object;
            }
            StoreFile storeFile = new StoreFile(MonitorAgent.storeFilePath);
            StoreFile.StoreFileErrorCode err;

            // The public key is written before the private key, so if the second write fails, the
            // store keeps the new pubKey without a matching privKey.
            err = storeFile.writeField("pubKey", publicBase64.toString());
            if (err != StoreFile.StoreFileErrorCode.Success) {
                return object;
            }
            err = storeFile.writeField("privKey", privateBase64.toString());
            if (err != StoreFile.StoreFileErrorCode.Success) {
                return object;
            }


            // The private key is not returned; it exists only in the store file written above.
            object.put("deviceId", deviceId);
            object.put("csr", csrString.toString());

        } catch (Exception exp) {
            // Exceptions from any step are logged with their stack trace rather than rethrown, so
            // the caller sees only an empty object.
            Log.e(TAG, new StringBuilder("Failed to Create CSR error = ")
                .append(exp.getMessage()).toString(), exp);
        }
        return object;
    }

    /**
     * Appends one PEM block to the caller's builder and returns true, or logs and returns false
     * leaving the builder unchanged by this call.
     */
    public final boolean writePemBlock(String type, byte[] buf, StringBuilder stringBuilder)
    {
        boolean result = false;
        try {
            // Wrap the encoded bytes in a PEM block (header, base64 body, footer).
            PemObject pemObject = new PemObject(type, buf);
            StringWriter tmpstringWriter = new StringWriter();
            JcaPEMWriter jcaPEMWriter;

            jcaPEMWriter = new JcaPEMWriter(tmpstringWriter);
            jcaPEMWriter.writeObject(pemObject);
            // Closing the PEM writer flushes its buffered output into the StringWriter; reading
            // before this could yield incomplete text.
            jcaPEMWriter.close();
            tmpstringWriter.close();
            // Appends rather than replaces, so several blocks could be collected in one builder.
            stringBuilder.append(tmpstringWriter.toString());
            result = true;
        } catch (Exception exp) {
            Log.e(TAG, new StringBuilder().append("Failed to Convert ").append(type)
                .append("into PEM Format error = ")
                .append(exp.getMessage()).toString(), exp);
        }
        return result;
    }
}
