/*
 * Creates a self-signed RSA root certificate authority and uses it to sign a client certificate
 * and a node certificate, writing each certificate and its private key as PEM files in a
 * certificates folder reached from the given script directory. generateAllCertificates runs the
 * steps in a fixed order: the root comes first because the certificate and key pair it returns are
 * passed in when the other two are made. For each certificate, generateCertHelper makes a fresh
 * key pair, picks an extension set by type, signs through signCertificate and signCert with Bouncy
 * Castle, and writes the files. Calls share no state apart from the logger.
 */
package com.calvodex.ads.fw.onpremise.elasticsearch.security;

import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESClusterUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.CertIOException;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.io.pem.PemObject;
import org.json.JSONObject;

import sun.security.x509.X500Name;

public class GenerateCertificates {

	private static Logger logger = Logger.getLogger("ESLogger");
	
	/**
	 * Command-line entry point; the only argument read is the script directory, and the output
	 * paths are resolved against it.
	 */
	public static void main(String[] args) {
		// With no arguments the directory is null, so the run logs and stops before any key is
		// made or file written.
		String scriptDirectory = args.length > 0 ? args[0] : null;
		if(scriptDirectory == null) {
			logger.info("Error Generating Certificates. Passed Script Directory as null");
			return;
		}
		logger.info("scriptDirectory " + scriptDirectory);
		generateAllCertificates(scriptDirectory);		
	}
	
	/**
	 * Returns true only when all three certificates are made, checked and written; the first
	 * exception stops the rest and yields false.
	 */
	public static Boolean generateAllCertificates(String scriptDirectory) {
		// Every output path is scriptDirectory/../config/certificates/<name>, so the files land in
		// a sibling config folder of the script directory, not inside it.
		String clientCertPath = scriptDirectory + File.separator + ".." + File.separator + "config" + File.separator + "certificates" + File.separator + "client.pem";
		String clientKeyPath = scriptDirectory + File.separator + ".." + File.separator + "config" + File.separator + "certificates" + File.separator + "client.key";
		
		String rootCACertPath = scriptDirectory + File.separator + ".." + File.separator + "config" + File.separator + "certificates" + File.separator + "root_ca.pem";
		String rootCAKeyPath = scriptDirectory + File.separator + ".." + File.separator + "config" + File.separator + "certificates" + File.separator + "root_ca.key";		
		
		String nodeCertPath = scriptDirectory + File.separator + ".." + File.separator + "config" + File.separator + "certificates" + File.separator + "localnode.pem";
		String nodeKeyPath = scriptDirectory + File.separator + ".." + File.separator + "config" + File.separator + "certificates" + File.separator + "localnode.key";		
		
		try {
			// The root is made first with no issuer certificate or key, which makes it
			// self-signed; the client and node steps below need its certificate and key pair.
			JSONObject rootCADetails	= generateCertHelper("ROOT", "SELFSIGNED", "2048", rootCACertPath, rootCAKeyPath, null, null);
			
			// The root is passed as both subject and issuer certificate because it signs itself.
			CertificateValidator.verifyCertificate(((X509Certificate)rootCADetails.get("CERTIFICATE")), ((X509Certificate)rootCADetails.get("CERTIFICATE")), "ROOT");
			
			// The client's common name is the fixed text ADMIN, and the certificate is signed with
			// the root's private key.
			JSONObject certAdmin		= generateCertHelper("CLIENT", "ADMIN", "2048", clientCertPath, clientKeyPath, ((X509Certificate)rootCADetails.get("CERTIFICATE")), ((KeyPair)rootCADetails.get("KEYPAIR")));
			CertificateValidator.verifyCertificate(((X509Certificate)certAdmin.get("CERTIFICATE")), ((X509Certificate)rootCADetails.get("CERTIFICATE")), "CLIENT");
			
			// The node certificate also gets the local host name as a subject alternative name
			// through getExtentions.
			JSONObject certNode		= generateCertHelper("NODE", "NODE_CERTIFICATE.node", "2048", nodeCertPath, nodeKeyPath,  ((X509Certificate)rootCADetails.get("CERTIFICATE")), ((KeyPair)rootCADetails.get("KEYPAIR")));
			CertificateValidator.verifyCertificate(((X509Certificate)certNode.get("CERTIFICATE")), ((X509Certificate)rootCADetails.get("CERTIFICATE")), "NODE");
			
			logger.info("Done with success");
		}
		catch(Exception e) {
			// Every failure, including one from the verification calls, is logged at INFO and
			// turned into a false return instead of being rethrown.
			logger.log(Level.INFO, "Error while generating ES certificates : ", e);
			return false;
		}
		
		return true;
		
	}
	
	/**
	 * Returns a JSONObject holding the certificate under CERTIFICATE and the new key pair under
	 * KEYPAIR; callers read them back with get and a cast. rootCert and rootCAKeyPAir must both be
	 * null for the root and both non-null for the other types.
	 */
	private static JSONObject generateCertHelper(String type, String commnName, String keyLength, String pemFilePath, String keyFilePath, X509Certificate rootCert, KeyPair rootCAKeyPAir) throws Exception {
		JSONObject sslSettings = new JSONObject();
		// The common name becomes the CN of the subject and, when self-signed, of the issuer too.
		sslSettings.put("COMMON_NAME", commnName);
		sslSettings.put("SAN_NAMES", commnName);
		// Numbers are stored as strings; optInt parses them, so VALIDITY gives 3650 days and
		// KEY_LENGTH gives 2048 bits, with 2048 also used if the text cannot be parsed.
		sslSettings.put("VALIDITY", "3650");
		sslSettings.put("KEY_LENGTH", keyLength);
		
		KeyPair keyPair = generateKeyPair("RSA", sslSettings.optInt("KEY_LENGTH", 2048));
		
		// The issuer principal is the root's subject name when a root is given, or null so that
		// signCertificate uses the certificate's own name.
		X509Certificate cert = signCertificate(sslSettings, rootCert == null ? null : rootCert.getSubjectX500Principal(), getExtentions(type, keyPair, rootCert), keyPair, rootCAKeyPAir);
		
		// Files are written before the certificate is returned, so a write failure stops the whole
		// run before any later certificate is made.
		createFileCertificate(cert, keyPair, pemFilePath, keyFilePath);
		
		JSONObject response = new JSONObject();
		response.put("CERTIFICATE", cert);
		response.put("KEYPAIR", keyPair);
		
		return response;
	}
	
	/**
	 * For RSA, any size of 1024 bits or less is rejected; 1024 fails and 2048 passes. Other
	 * algorithms skip this check.
	 */
	private static KeyPair generateKeyPair(String alg, int keySize) throws NoSuchAlgorithmException {
		if (alg.equals("RSA") && keySize <= 1024) {
			throw new IllegalArgumentException();
		}
		KeyPairGenerator keyPairGenerator;
		keyPairGenerator = KeyPairGenerator.getInstance(alg);
		keyPairGenerator.initialize(keySize, new SecureRandom());
		return keyPairGenerator.generateKeyPair();
	}
	
	//Root CA - Self Signed
    //Client - 1 User
	//Server - 1 Node
    private static X509Certificate signCertificate(JSONObject sslSettings, X500Principal rootx500Principal, Extension[] extns, KeyPair keyPair, KeyPair rootKP) throws Exception {
    	// Subject fields other than the common name fall back to none for OU, organization and
    	// locality and to US for state and country, unless sslSettings supplies them.
    	X500Name x500Name 		= new X500Name(sslSettings.getString("COMMON_NAME"),
                sslSettings.optString("OU", "none"),
                sslSettings.optString("ORGANIZATION", "none"),
                sslSettings.optString("LOCALITY", "none"),
                sslSettings.optString("STATE", "US"),
                sslSettings.optString("COUNTRY_CODE", "US"));

    	// Next, a null rootKP means self-signed, so the certificate's own key pair signs;
    	// otherwise the subject's public key is paired with the root's private key, so the
    	// certificate carries the subject key but bears the root's signature.
    	X500Principal x500Principal = new X500Principal(x500Name.getName());
    	
    	/***
		 * Client Certificate
		 * Server Certificate
		 * Signing - Root CA
		 */
		KeyPair finalkeyPair	= rootKP == null ? keyPair : new KeyPair(keyPair.getPublic(), rootKP.getPrivate());
	        
		//	RootCA 	: PrincipalName
		//	ClientCA: PrincipalName
		//	SubjectPrincipal: keyPair::getPublic() + CN
		
		X509Certificate cert = signCert(finalkeyPair, rootx500Principal == null ? x500Principal : rootx500Principal, x500Principal , sslSettings.optInt("VALIDITY", 90), extns);
		JSONObject response = new JSONObject();
		response.put("keyPair", keyPair);
		response.put("certificate", cert);
		
		return cert;
    }
    
    /**
     * The public key of keyPair goes into the certificate and its private key signs it, using
     * SHA-256 with RSA.
     */
    private static X509Certificate signCert(KeyPair keyPair, X500Principal issuer, X500Principal subjectPrincipal, int validity, Extension[] extensions) throws OperatorCreationException, CertIOException, CertificateException, OperatorCreationException {
        final long now 					= System.currentTimeMillis();
        final Date startDate 			= new Date(now);

        // The serial number is the current time in milliseconds, so certificates made in different
        // milliseconds get different serials.
        BigInteger certSerialNumber 	= new BigInteger(Long.toString(now));

        Calendar calendar 				= Calendar.getInstance();
        calendar.setTime(startDate);

        // Validity is counted in calendar days from now; with 3650, the end date is 3650 days
        // after the start.
        calendar.add(Calendar.DATE, validity);
        Date endDate 					= calendar.getTime();

        String signatureAlgorithm 		= "SHA256WithRSA";

        ContentSigner contentSigner 	= new JcaContentSignerBuilder(signatureAlgorithm).build(keyPair.getPrivate());

        JcaX509v3CertificateBuilder certBuilder = new JcaX509v3CertificateBuilder(issuer, certSerialNumber,startDate,
                endDate,subjectPrincipal, keyPair.getPublic());

        // Extensions are added from last to first; a null array adds none, as for an unknown
        // certificate type.
        for (int i = (extensions != null? extensions.length-1: -1 ) ;i>=0; i--) {
            certBuilder.addExtension(extensions[i]);
        }

        // The Bouncy Castle holder is turned into a standard X509Certificate through the Bouncy
        // Castle provider.
        return new JcaX509CertificateConverter().setProvider(new BouncyCastleProvider()).getCertificate(certBuilder.build(contentSigner));
    }
    
    /**
     * Writes the certificate PEM and then the private key PEM, logging and rethrowing any failure
     * so the caller's run stops.
     */
    private static void createFileCertificate(X509Certificate cert, KeyPair keyPair, String pemFilePath, String keyFilePath) throws Exception
    {
    	JcaPEMWriter writer = null;
        try
        {
	    	// The folder path is the PEM file path with .. added, meant to name its parent folder,
	    	// and it is created if it does not already exist.
	    	File certFolder = new File(pemFilePath + File.separator + ".." );
			if(!certFolder.exists()) {
				certFolder.mkdirs();
			}
	    	writer = new JcaPEMWriter(new FileWriter(new File(pemFilePath)));
			writer.writeObject(cert);
			writer.flush();			
			// The certificate writer is closed here so the same variable can be reused for the key
			// file; the finally block closes only the second writer.
			writer.close();
	        
			writer = new JcaPEMWriter(new FileWriter(new File(keyFilePath)));
			// The private key's standard encoding, PKCS#8 for RSA keys, is wrapped in a PEM block
			// labelled PRIVATE KEY.
			PemObject obj	= new PemObject("PRIVATE KEY",keyPair.getPrivate().getEncoded());
			writer.writeObject(obj);
			writer.flush();
        } 
        catch (Exception e) 
        {
        	logger.log(Level.INFO, "Error while create file certificates", e);
            throw e;
        } 
        finally 
        {
        	if(writer != null)
        		writer.close();
        }
    }
    
    /**
     * Builds the extension array for ROOT, CLIENT or NODE; any other type returns null. The CLIENT
     * and NODE branches read rootCert, so it must be non-null for them, while ROOT ignores it.
     */
    private static Extension[] getExtentions(String certType, KeyPair keyPair, X509Certificate rootCert) throws IOException {
    	SubjectPublicKeyInfo keyInfo	= null;
    	Extension authorityKeyIdentifier= null;
    	Extension keyusage				= null;
    	Extension subKey				= null;
		ByteArrayInputStream input		= null;
		Extension basicConstraints		= null;
		Extension extendedKeyUsages		= null;
    	switch(certType) {
    					
			case "ROOT":
								
				Extension[] extns 		= new Extension[4];
			    
				// Marks the root as a certificate authority, with the extension flagged critical.
				basicConstraints 		= new Extension(Extension.basicConstraints, true, new BasicConstraints(true).toASN1Primitive().getEncoded());
				extns[0]				= basicConstraints;
									
				input 						= new ByteArrayInputStream(keyPair.getPublic().getEncoded());
				keyInfo 				= new SubjectPublicKeyInfo((ASN1Sequence)new ASN1InputStream(input).readObject());
				// For the self-signed root, the authority key identifier comes from its own public
				// key, so it matches the subject key identifier built below from the same key
				// info.
				authorityKeyIdentifier 	= new Extension(Extension.authorityKeyIdentifier, false, new AuthorityKeyIdentifier(keyInfo).toASN1Primitive().getEncoded());			
				extns[1]				= authorityKeyIdentifier;
			
				keyusage 					= new Extension(Extension.keyUsage, true, new KeyUsage(
	  		    		KeyUsage.digitalSignature 
	  		    		| KeyUsage.cRLSign 
	  		    		| KeyUsage.keyCertSign).toASN1Primitive().getEncoded());
				extns[2]				= keyusage;
			
				// The subject key identifier reuses the key identifier that Bouncy Castle derives
				// from the public key for an authority key identifier.
				subKey 					= new Extension(Extension.subjectKeyIdentifier, false, new SubjectKeyIdentifier(new AuthorityKeyIdentifier(keyInfo).getKeyIdentifier()).toASN1Primitive().getEncoded());
				extns[3]				= subKey;
		    	
		    	return extns;
		    	
			// Client certificates are end-entity certificates with five extensions.
			case "CLIENT":
								
				Extension[] extns1 				= new Extension[5];
			
		    	extns1[0] 						= new Extension(Extension.basicConstraints, true, new BasicConstraints(false).toASN1Primitive().getEncoded());
		    	
		    	input 							= new ByteArrayInputStream(rootCert.getPublicKey().getEncoded());
		    	keyInfo 						= new SubjectPublicKeyInfo((ASN1Sequence)new ASN1InputStream(input).readObject());
		    	
		    	// The authority key identifier points at the root by three things: the root's
		    	// public key, the root's issuer name stored as a DNS-type general name, and the
		    	// root's serial number.
		    	authorityKeyIdentifier 			= new Extension(Extension.authorityKeyIdentifier, false, new AuthorityKeyIdentifier(keyInfo, new GeneralNames(new GeneralName(GeneralName.dNSName, rootCert.getIssuerDN().getName())), rootCert.getSerialNumber()).toASN1Primitive().getEncoded());
				
		    	extns1[1]						= authorityKeyIdentifier;
		    	
		    	keyusage 						= new Extension(Extension.keyUsage, true, new KeyUsage(
		  		    		KeyUsage.digitalSignature 
		  		    		| KeyUsage.nonRepudiation 
		  		    		| KeyUsage.keyEncipherment).toASN1Primitive().getEncoded());
		    	extns1[2]						= keyusage;
				
		    	
		    	input 							= new ByteArrayInputStream(keyPair.getPublic().getEncoded());	    	
				keyInfo 						= new SubjectPublicKeyInfo((ASN1Sequence)new ASN1InputStream(input).readObject());				
		    	subKey 							= new Extension(Extension.subjectKeyIdentifier, false, new SubjectKeyIdentifier(new AuthorityKeyIdentifier(keyInfo).getKeyIdentifier()).toASN1Primitive().getEncoded());
		    	extns1[3]						= subKey;
		    	
		    	// The critical extended key usage allows only client authentication.
		    	extendedKeyUsages 				= new Extension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_clientAuth).toASN1Primitive().getEncoded());
				extns1[4]						= extendedKeyUsages;
		    	
		    	return extns1;
		    	
			// Node certificates add a subject alternative name to the client set, making six
			// extensions, and allow both client and server authentication.
			case "NODE":
				Extension[] extns2 			= new Extension[6];
				
				extns2[0] 					= new Extension(Extension.basicConstraints, true, new BasicConstraints(false).toASN1Primitive().getEncoded());
		    	
		    	input 						= new ByteArrayInputStream(rootCert.getPublicKey().getEncoded());
		    	keyInfo 					= new SubjectPublicKeyInfo((ASN1Sequence)new ASN1InputStream(input).readObject());
		    	
		    	authorityKeyIdentifier 		= new Extension(Extension.authorityKeyIdentifier, false, new AuthorityKeyIdentifier(keyInfo, new GeneralNames(new GeneralName(GeneralName.dNSName, rootCert.getIssuerDN().getName())), rootCert.getSerialNumber()).toASN1Primitive().getEncoded());
				
		    	extns2[1]					= authorityKeyIdentifier;		    	
		    	
		    	keyusage 					= new Extension(Extension.keyUsage, true, new KeyUsage(
		  		    		KeyUsage.digitalSignature 
		  		    		| KeyUsage.nonRepudiation 
		  		    		| KeyUsage.keyEncipherment).toASN1Primitive().getEncoded());
		    	extns2[2]					= keyusage;
		    			
		    	input 						= new ByteArrayInputStream(keyPair.getPublic().getEncoded());	    	
				keyInfo 					= new SubjectPublicKeyInfo((ASN1Sequence)new ASN1InputStream(input).readObject());				
		    	subKey 						= new Extension(Extension.subjectKeyIdentifier, false, new SubjectKeyIdentifier(new AuthorityKeyIdentifier(keyInfo).getKeyIdentifier()).toASN1Primitive().getEncoded());
		    	extns2[3]					= subKey;
				
		    	// The local host name supplies the DNS names; a comma-separated value gives one
		    	// name per entry.
		    	Extension subAlterName		= getSANExtensions(ESClusterUtil.getLocalHostName());
				extns2[4] 					= subAlterName;
				
				extendedKeyUsages 			= new Extension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(new KeyPurposeId[] { KeyPurposeId.id_kp_clientAuth , KeyPurposeId.id_kp_serverAuth }).toASN1Primitive().getEncoded());
				extns2[5]					= extendedKeyUsages;
				
				return extns2;
				
			default:
				return null;
		}
    }
    
    /**
     * Turns a comma-separated list into a non-critical subject alternative name extension. For
     * example, host1,host2 gives DNS names host1 and host2 followed by one registered-ID entry,
     * three names in all.
     */
    private static Extension getSANExtensions(String sanNames) throws IOException {
		
		String[] sanName 					= sanNames.split(",");
		// One slot more than the number of names is kept for the registered-ID entry added after
		// the loop.
		GeneralName[]	subjectAltNames 	= new GeneralName[ sanName.length + 1];
		
		for (int i = sanName.length-1; i >= 0 ;i--) {
			subjectAltNames[i] 				= new GeneralName(GeneralName.dNSName, sanName[i]);
		}
		
		subjectAltNames[sanName.length]		= new GeneralName(GeneralName.registeredID, "1.2.3.4.5.5");
		
		ExtensionsGenerator extGen 			= new ExtensionsGenerator();
		// The extension is built through ExtensionsGenerator and then taken back out by its
		// identifier, so the caller gets a single Extension.
		extGen.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(subjectAltNames));
		Extensions subjectAlternativeNames 	= extGen.generate();
		return subjectAlternativeNames.getExtension(Extension.subjectAlternativeName);
    }
        
}
