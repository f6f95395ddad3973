/*
 * Provides client-side cryptography for server messages around a cached RSA private key in
 * heldPrivateKey. generateKeyPair creates a 2048-bit key pair, stores the private key as
 * private.key and a self-signed certificate as cert.der, and clears the cache. decrypt fills the
 * cache lazily through loadPrivateKey and hands it, with the server certificate from the app
 * assets, to unpackCMSMessage. buildCMSMessage signs data with SHA256withRSA and then envelopes it
 * with AES-256 for a recipient certificate, and unpackCMSMessage undoes the two steps in reverse
 * order. A static block registers the library's security provider, which the CMS and
 * certificate-building steps look up by name.
 */
package com.sytevel.mpayment.qr.androidapp.security;

import android.content.Context;

import com.google.protobuf.ByteString;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages;
import com.sytevel.mpayment.qr.androidapp.comm.ConnectionClientFactory;
import com.sytevel.mpayment.qr.androidapp.log.Logger;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.codec.binary.Base64;
import org.spongycastle.asn1.x509.BasicConstraints;
import org.spongycastle.asn1.x509.ExtendedKeyUsage;
import org.spongycastle.asn1.x509.GeneralName;
import org.spongycastle.asn1.x509.GeneralNames;
import org.spongycastle.asn1.x509.KeyPurposeId;
import org.spongycastle.asn1.x509.KeyUsage;
import org.spongycastle.asn1.x509.X509Extensions;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cert.jcajce.JcaCertStore;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.cms.CMSAlgorithm;
import org.spongycastle.cms.CMSEnvelopedData;
import org.spongycastle.cms.CMSEnvelopedDataGenerator;
import org.spongycastle.cms.CMSEnvelopedDataParser;
import org.spongycastle.cms.CMSException;
import org.spongycastle.cms.CMSProcessableByteArray;
import org.spongycastle.cms.CMSSignedData;
import org.spongycastle.cms.CMSSignedDataGenerator;
import org.spongycastle.cms.CMSTypedData;
import org.spongycastle.cms.RecipientInformation;
import org.spongycastle.cms.RecipientInformationStore;
import org.spongycastle.cms.SignerInfoGenerator;
import org.spongycastle.cms.SignerInformation;
import org.spongycastle.cms.SignerInformationVerifier;
import org.spongycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.spongycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.spongycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.spongycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.spongycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.operator.ContentSigner;
import org.spongycastle.operator.DigestCalculatorProvider;
import org.spongycastle.operator.OperatorCreationException;
import org.spongycastle.operator.OutputEncryptor;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.spongycastle.util.Store;

public class CommSecurity {

	private static final Logger logger = Logger.getLogger(CommSecurity.class);
    
    // shared instances
    private static PrivateKey heldPrivateKey = null;

    static {
        // addProvider does not install a provider whose name is already registered, so any
        // existing one is removed first; afterwards getProvider(PROVIDER_NAME) in the methods
        // below returns this instance.
        Security.removeProvider(BouncyCastleProvider.PROVIDER_NAME);
        BouncyCastleProvider provider = new BouncyCastleProvider();
        Security.addProvider(provider);
    }
	
	public static PaymentBrokerPayerMessages.PayerRequest addSignature(
	        Context appContext,
	        PaymentBrokerPayerMessages.PayerRequest.Builder request,
            String pin) {
		
		// With a null pin the request is built unchanged, with no signature fields. Otherwise the
		// pin's bytes in the platform default charset become the signature, with type PASSWORD.
		if (pin != null) {
			request.setSignatureType("PASSWORD");
			request.setSignature(ByteString.copyFrom(pin.getBytes()));
		} 
		
		return request.build();
	}
    
    public static synchronized PrivateKey loadPrivateKey(Context appContext) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
        try {
            // Primary format: the raw PKCS#8 encoding written by generateKeyPair.
            FileInputStream keyFile = appContext.openFileInput("private.key");
            byte[] encodedPrivateKey = new byte[keyFile.available()];
            keyFile.read(encodedPrivateKey);
            keyFile.close();

            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PKCS8EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(encodedPrivateKey);
            return keyFactory.generatePrivate(privateKeySpec);
        } catch (FileNotFoundException e) {
            // Only a missing private.key triggers the fallback; read or key-parsing errors
            // propagate to the caller.
            logger.debug("could not find private.key, falling back to old key file");
            try {
                return loadOldKeyFile(appContext).getPrivate();
            } catch (FileNotFoundException e2) {
                // With neither file present, null is returned instead of an exception; decrypt
                // turns that into a "Missing client key." failure.
                logger.debug("no key file found, assuming no encryption");
                return null;
            }
        }
    }

    /**
     * Removes encryption and unsigns the signature if needed
     */
    public static byte[] decrypt(Context appContext, byte[] encryptedData) {
        try {
            // Loads lazily into the shared cache, so after generateKeyPair clears it, the new
            // private.key is read here.
            if (heldPrivateKey == null) {
                heldPrivateKey = loadPrivateKey(appContext);
            }
            PrivateKey clientKey = heldPrivateKey;
            if (clientKey == null) {
                throw new IOException("Missing client key.");
            }
            
            // The asset certificate is the expected signer of the reply, and the cached key is the
            // envelope recipient key.
            byte[] message = unpackCMSMessage(encryptedData, clientKey,
                    readCertificate(appContext.getAssets().open("ServerCertificate.cer")));
            
            return message;
        } catch (NoSuchAlgorithmException e) {
            // Every failure, including the missing-key IOException above and CMS or verification
            // errors, leaves as an unchecked RuntimeException with the original as its cause.
            throw new RuntimeException("Key exception:", e);
        } catch (InvalidKeySpecException e) {
            throw new RuntimeException("Key exception:", e);
        } catch (IOException e) {
            throw new RuntimeException("Key exception:", e);
        } catch (Exception e) {
            throw new RuntimeException("Key exception:", e);
        }
    }

    /**
     * Reads the older two-line text format: the modulus in decimal, then the private exponent as
     * Base64 of its BigInteger byte form. Only a private key can be rebuilt, so the pair has a
     * null public key; a missing file reaches loadPrivateKey as FileNotFoundException.
     */
    private static KeyPair loadOldKeyFile(Context appContext) throws NoSuchAlgorithmException, InvalidKeySpecException, IOException {
        String filename = "RSA_LOW.key";
        BufferedReader keyFile = new BufferedReader(new InputStreamReader(appContext.openFileInput(filename)));
        BigInteger modulus = new BigInteger(keyFile.readLine());
        byte[] privateExponentBytes = Base64.decodeBase64(keyFile.readLine().getBytes());
        keyFile.close();
        BigInteger privateExponent = new BigInteger(privateExponentBytes);

        RSAPrivateKeySpec keySpec = new RSAPrivateKeySpec(modulus, privateExponent);
        KeyFactory fact = KeyFactory.getInstance("RSA");
        RSAPrivateKey privateKey = (RSAPrivateKey)fact.generatePrivate(keySpec);
        return new KeyPair(null, privateKey);
    }

    /**
     * Uses whichever installed provider is preferred for X.509, not the provider looked up by name
     * elsewhere in this class.
     */
    public static X509Certificate readCertificate(InputStream input) throws CertificateException {
        CertificateFactory cf = CertificateFactory.getInstance(X509_ID);

        X509Certificate cert = (X509Certificate)cf.generateCertificate(input);

        return cert;
    }
    
    public static byte [] buildCMSMessage(
    		byte []           data,
    		PrivateKey senderPrivateKey,
    		X509Certificate recipientCert)
    throws java.security.NoSuchAlgorithmException, java.security.NoSuchProviderException, CMSException, IOException {
		// Passing no sender certificate selects the direct-signature branch of the full overload.
		return buildCMSMessage(data, null, senderPrivateKey, recipientCert);
    }

    public static byte [] buildCMSMessage(
    		byte []           data,
    		X509Certificate   senderCert,
    		PrivateKey        senderPrivateKey,
    		X509Certificate   recipientCert)
    throws java.security.NoSuchAlgorithmException, java.security.NoSuchProviderException, CMSException, IOException {
    	Provider provider = Security.getProvider(BouncyCastleProvider.PROVIDER_NAME);
    	// A null key or certificate fails as CMSException and null data as IOException; empty data
    	// only logs a warning and is still signed and encrypted.
    	if (senderPrivateKey == null) throw new CMSException("buildCMSMessage - senderPrivateKey is null");
    	if (recipientCert == null) throw new CMSException("buildCMSMessage - recipientCert is null");
    	if (data == null) throw new IOException("buildCMSMessage - data is null");
    	if (data.length == 0) logger.warn("buildCMSMessage - build CMS Message data length is zero");

        byte [] signedData = null;
        byte [] encodedData = null;

        // signature
        try {
			CMSTypedData                    msg = new CMSProcessableByteArray(data);
	        ContentSigner sha256Signer;
	
			// The signature algorithm is fixed at SHA-256 with RSA, so senderPrivateKey must be an
			// RSA key.
			sha256Signer = new JcaContentSignerBuilder("SHA256withRSA").setProvider(provider).build(senderPrivateKey);

			CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
			DigestCalculatorProvider dcp = new JcaDigestCalculatorProviderBuilder().setProvider(provider).build();
	        JcaSignerInfoGeneratorBuilder sb = new JcaSignerInfoGeneratorBuilder(dcp);
	
	        // With a certificate, the signer is identified by it and the certificate is embedded
	        // in the SignedData for the receiver.
	        if (senderCert != null) {
		        SignerInfoGenerator sig = sb.build(sha256Signer, senderCert);
		        gen.addSignerInfoGenerator(sig);
		        
		        Collection<X509Certificate> c = new ArrayList<X509Certificate>();
		        c.add(senderCert);
		        
		        Store certs = new JcaCertStore(c);
		        gen.addCertificates(certs);
	        } else {
				// Without a certificate, a direct signature with no signed attributes is made and
				// the signer identifier is built from an empty byte array, so the receiver must
				// already hold the matching certificate to verify it.
				sb.setDirectSignature(true);
				SignerInfoGenerator sig = sb.build(sha256Signer, new byte[0]);
				gen.addSignerInfoGenerator(sig);
	        }
			// The true flag encapsulates the data inside the signed structure, which
			// unpackCMSMessage relies on when it calls getSignedContent.
			CMSSignedData sigData = gen.generate(msg, true);
	        signedData = sigData.getEncoded();
		} catch (OperatorCreationException e) {
			throw new CMSException("signing error: " + e.getMessage(), e);
		} catch (CertificateEncodingException e) {
			throw new CMSException("signing error: " + e.getMessage(), e);
		}

        // encryption
        try {
	        CMSEnvelopedDataGenerator      envDataGen= new CMSEnvelopedDataGenerator();
			// The encoded SignedData, not the raw data, is what gets encrypted: signing comes
			// first, then encryption.
			CMSTypedData                    msg2 = new CMSProcessableByteArray(signedData);
	
	        // The content key is wrapped with the public key in recipientCert, so only the holder
	        // of the matching private key can open the envelope.
	        JceKeyTransRecipientInfoGenerator g = new JceKeyTransRecipientInfoGenerator(recipientCert).setProvider(provider);
	        envDataGen.addRecipientInfoGenerator(g);
	
	        // The library builder generates a new 256-bit AES key for CBC-mode encryption of the
	        // content.
	        OutputEncryptor encryptor = new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES256_CBC, 256).setProvider(provider).build();
	        CMSEnvelopedData ed = envDataGen.generate(msg2, encryptor);

	        encodedData = ed.getEncoded();
		} catch (CertificateEncodingException e) {
			throw new CMSException("encoding error: " + e.getMessage(), e);
		}

    	return encodedData;
    }

    public static byte [] unpackCMSMessage(
    		byte []           data,
    		PrivateKey        receiverPrivateKey,
    		X509Certificate   senderCert)
    throws CMSException, IOException, NoSuchProviderException {
    	byte [] unpackedData = null;
        Provider provider = Security.getProvider(BouncyCastleProvider.PROVIDER_NAME);

        // decryption
        CMSEnvelopedDataParser edp = new CMSEnvelopedDataParser(new ByteArrayInputStream(data));
        // Only the first recipient entry is tried. An envelope with none makes it.next() throw
        // NoSuchElementException, and a key that does not fit that entry fails in getContent.
        RecipientInformationStore recipients = edp.getRecipientInfos();
        Collection<?> c = recipients.getRecipients();
        Iterator<?> it = c.iterator();
        RecipientInformation recipientInfo = (RecipientInformation)it.next();
        
        JceKeyTransEnvelopedRecipient recipient = new JceKeyTransEnvelopedRecipient(receiverPrivateKey);
        recipient.setProvider(provider);
        byte [] envelopedData = recipientInfo.getContent(recipient);

        // signature
        CMSSignedData signedData= new CMSSignedData(envelopedData);
        // the content is taken only when it is signed, and every signature verifies with the sender's certificate
        Collection<?> signers = signedData.getSignerInfos().getSigners();
        if (signers.isEmpty()) throw new CMSException("unpackCMSMessage - message is not signed");
        try {
            // A single verifier built from senderCert checks each signer; any certificate embedded
            // in the message is not used for verification.
            SignerInformationVerifier verifier = new JcaSimpleSignerInfoVerifierBuilder().setProvider(provider).build(senderCert);
            for (Object signer : signers) {
                if (!((SignerInformation)signer).verify(verifier)) throw new CMSException("unpackCMSMessage - signature not verified");
            }
        } catch (OperatorCreationException e) {
            throw new CMSException("verification error: " + e.getMessage(), e);
        }
        // Returns the encapsulated bytes that buildCMSMessage placed there through generate(msg,
        // true).
        unpackedData = (byte [])signedData.getSignedContent().getContent();

        return unpackedData;
    }

    private static final String X509_ID                               = "X.509";

    /**
     * Number of years added to the current date to set notAfter.
     */
    private static final int CERTIFICATE_VALIDITY_YEARS = 40;

    // generate self signed V3 certificate
    private static X509Certificate generateV3Certificate(KeyPair pair)
    throws InvalidKeyException, NoSuchProviderException, SignatureException, OperatorCreationException, CertificateException, IOException
    {
        Provider provider = Security.getProvider(BouncyCastleProvider.PROVIDER_NAME);
        
    	// Validity starts ten days before now, so a device clock up to ten days behind still sees
    	// the certificate as valid.
    	Calendar notbefore = Calendar.getInstance();
        notbefore.add(Calendar.DAY_OF_MONTH, -10);
    	
        Calendar notafter = Calendar.getInstance();
    	notafter.add(Calendar.YEAR, CERTIFICATE_VALIDITY_YEARS); // certificates are valid long
        // Subject and issuer are the same name, which makes the certificate self-signed. The
        // serial is the current time in milliseconds, so two certificates made in the same
        // millisecond share a serial.
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(
                new X500Principal("CN=SEQR Client"),
                BigInteger.valueOf(System.currentTimeMillis()),
                notbefore.getTime(),
                notafter.getTime(),
                new X500Principal("CN=SEQR Client"),
                pair.getPublic());

        // All three extensions are critical: the certificate is not a CA, its key is limited to
        // digital signatures and key encipherment, and its extended purpose is server
        // authentication.
        b.addExtension(X509Extensions.BasicConstraints,
                true, new BasicConstraints(false));
        b.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(KeyUsage.digitalSignature
                | KeyUsage.keyEncipherment));

        b.addExtension(X509Extensions.ExtendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_serverAuth));

        // The subject alternative name is a single email-type entry, marked non-critical.
        b.addExtension(X509Extensions.SubjectAlternativeName, 
        		false, new GeneralNames(
        				new GeneralName(GeneralName.rfc822Name, "user@mobile-client.example")));
        
        String SHA512_WITH_RSA_ENCRYPTION = "SHA512WithRSAEncryption";
        // The certificate is signed with its own private key using SHA-512 with RSA, unlike the
        // SHA-256 used for message signatures.
        ContentSigner cs = new JcaContentSignerBuilder(SHA512_WITH_RSA_ENCRYPTION).setProvider(provider).build(pair.getPrivate());
        X509CertificateHolder x509h = b.build(cs);
        JcaX509CertificateConverter c = new JcaX509CertificateConverter();
        X509Certificate x509 = c.setProvider(provider).getCertificate(x509h);
        logger.debug(x509.toString());
        
        return x509;
    }

    /**
     * The new private key is written before the certificate is built. If certificate generation
     * fails, private.key already holds the new key while cert.der is not rewritten. Every checked
     * failure is rethrown as RuntimeException.
     */
    public static synchronized X509Certificate generateKeyPair(Context context) {
    	logger.debug("Step 1: Generating key pair");
    	Locale userLocale = Locale.getDefault();
        try {
            // The default locale is process-wide, so it is set to US only for this generation and
            // restored in the finally block even when an exception escapes.
            Locale.setDefault(Locale.US);

            // Clearing the cache makes the next decrypt read the new private.key instead of using
            // the previous key.
            heldPrivateKey = null;
            Security.getProvider(BouncyCastleProvider.PROVIDER_NAME);
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
            kpg.initialize(2048);
            KeyPair keyPair = kpg.generateKeyPair();

            String filename = "private.key";
            FileOutputStream keyFile = context.openFileOutput(filename, Context.MODE_PRIVATE);
            logger.info("Step 2: Saving private key to file");
            try {
                // getEncoded gives the PKCS#8 form that loadPrivateKey parses, and MODE_PRIVATE
                // replaces any earlier file of that name.
                keyFile.write(keyPair.getPrivate().getEncoded());
            } finally {
                keyFile.close();
            }
            // Runs only after the new key is on disk and before the certificate step.
            ConnectionClientFactory.reset();

	        try {
                logger.info("Step 3: Converting to certificate");
	        	X509Certificate generatedCert = generateV3Certificate(keyPair);
                logger.info("Step 4: Certificate is generated");

	        	filename = "cert.der";
                FileOutputStream certFile = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    // Stores the DER encoding of the certificate beside the key.
                    certFile.write(generatedCert.getEncoded());
                } finally {
                    certFile.close();
                }
                return generatedCert;
	        } catch (InvalidKeyException e) {
	            throw new RuntimeException("Error converting key to certificate!", e);
	        } catch (NoSuchProviderException e) {
	            throw new RuntimeException("Error converting key to certificate!", e);
	        } catch (SignatureException e) {
	            throw new RuntimeException("Error converting key to certificate!", e);
			} catch (CertificateException e) {
	            throw new RuntimeException("Error converting key to certificate!", e);
			} catch (OperatorCreationException e) {
				throw new RuntimeException("Error converting key to certificate!", e);
			}
        } catch (FileNotFoundException e) {
            // FileNotFoundException is caught ahead of its superclass IOException, so a file that
            // cannot be opened gets its own message.
            throw new RuntimeException("Key file could not be saved!", e);
        } catch (IOException e) {
            throw new RuntimeException("Key file could not be written!", e);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Error in key generation:", e);
        } finally {
            Locale.setDefault(userLocale);
        }
    }
    
}
