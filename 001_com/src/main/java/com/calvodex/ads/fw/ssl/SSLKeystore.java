/*
 * Manages one on-disk keystore under the server home and keeps a database table of per-alias key
 * passwords alongside it. Every constructor resolves the file and type, loads the file into memory
 * (or starts an empty store), and writes it out at once if the file was missing. Methods that
 * change it reload from disk, change the in-memory store and store it back, so unsaved in-memory
 * changes are dropped on the next load. Applying a certificate backs up the old entry to a dated
 * file, writes the new key entry and copies it into a separate PKCS12 file.
 */
package com.calvodex.ads.fw.ssl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStore.PrivateKeyEntry;
import java.security.KeyStore.ProtectionParameter;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class SSLKeystore
{
	
	/**
	 * In-memory copy of the keystore; each load replaces it with a fresh instance, and it is
	 * written back only by saveKeystore.
	 */
	private KeyStore keystore;
	/**
	 * Target file for every load and save; changing it does not reload the in-memory store.
	 */
	private File	 keystoreFile 			= null;	
	private String	 keystorePassword 		= null;
    private String   keystoreType			= SSLConstants.DEFAULT_KEYSTORE_TYPE;
    private static Logger out                =   Logger.getLogger("ADSLogger");
	
    // Registers the Bouncy Castle security provider used by the certificate utilities.
	static
	{
		Security.addProvider(new BouncyCastleProvider());
	}

	/**
	 * Uses conf/ssl.jks under the server home, a fixed built-in password and the default type.
	 */
	SSLKeystore() throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException
	{
		this.keystoreFile = new File(SSLConstants.SERVER_HOME + File.separator + "conf" + File.separator +"ssl.jks");
		this.setKeystorePassword("adventnet");
		this.initKeystore();
	}

	/**
	 * The file is SERVER_HOME/path/keystoreFile, and a null or empty type falls back to
	 * DEFAULT_KEYSTORE_TYPE.
	 */
	SSLKeystore(final String path,final String keystoreFile,final String keystorePassword,final String keystoreType) throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException
	{
		this.keystoreFile = new File(SSLConstants.SERVER_HOME + File.separator + path + File.separator + keystoreFile);
		this.setKeystorePassword(keystorePassword);
		this.setKeystoreType(keystoreType != null && !keystoreType.equals("")? keystoreType : SSLConstants.DEFAULT_KEYSTORE_TYPE);
		this.initKeystore();
	}

	SSLKeystore(final String keystoreFile,final String keystorePassword,final String keystoreType) throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException
	{
	    this("conf", keystoreFile, keystorePassword, keystoreType);
	}

	/**
	 * Loading must come first: it creates the KeyStore instance, and store throws on an instance
	 * that has not been loaded. A missing file is loaded as an empty store and then saved, so
	 * after construction the file exists.
	 */
	private void initKeystore() throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException
	{
		this.loadKeystore(this.keystoreFile, this.keystorePassword, this.keystoreType);
		
		if(!this.keystoreFile.exists())
		{
		    this.saveKeystore(this.keystoreFile,this.keystorePassword);  //create keystore if not exists
		}
	}

	private void saveKeystore() throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException
	{
		this.saveKeystore(this.keystoreFile, this.keystorePassword);
	}
	
	/**
	 * Writes the whole in-memory store, replacing the file's previous contents, under the given
	 * password.
	 */
	private void saveKeystore(File keystoreFile, String keystorePassword) throws IOException, CertificateException, NoSuchAlgorithmException, KeyStoreException
	{
		FileOutputStream fos = null;

		try
		{
			this.keystore.store( fos = new FileOutputStream( keystoreFile ), this.getCharArray(keystorePassword) );
		}
		finally
		{
			if(fos != null)
			{
				try { fos.close(); } catch(Exception ec) { ec.printStackTrace(); }
			}
		}
	}

	private void loadKeystore() throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException
	{
	    this.loadKeystore(keystoreFile, keystorePassword, keystoreType);
	}
	
	/**
	 * An existing file is read with the password; otherwise load(null, ...) starts an empty store
	 * of the chosen type.
	 */
	private void loadKeystore(File keystoreFile, String keystorePassword, String keystoreType) throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException
	{
		this.keystore = KeyStore.getInstance( keystoreType != null ? keystoreType : KeyStore.getDefaultType() );

		FileInputStream fis = null;

		try
		{
			if ( keystoreFile.exists() )
			{
                this.keystore.load( fis = new FileInputStream( keystoreFile ) , this.getCharArray(keystorePassword) );
			}
			else
			{
				this.keystore.load(null,this.getCharArray(keystorePassword));
			}
		}
		finally
		{
			if(fis != null)
			{
				try{ fis.close(); } catch(Exception ec) { ec.printStackTrace(); }
			}
		}
	}
	
	/**
	 * Checks only the in-memory store, which may lag the file if another instance changed it.
	 */
	boolean containsAlias(String alias) throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException 
	{
	    return this.keystore.containsAlias(alias);
	}
	
	/**
	 * Order matters for failures: if removing the entry throws, neither the database row nor the
	 * file changes. If the save throws, the mapping row is already deleted. A KeyStoreException is
	 * logged, not rethrown.
	 */
	void deleteEntry(String alias) throws CertificateException, NoSuchAlgorithmException, IOException
	{
		try
		{
			this.keystore.deleteEntry(alias);
			deleteKeyMappingEntry(alias);
			this.saveKeystore();
		}
		catch(KeyStoreException kse)
		{
			out.log(Level.INFO," Alias not found in the specified keystore : "+ this.keystoreFile+ " alias : "+alias);
		}
	}
	
	/**
	 * Copies the current private key entry for the alias into its own file under conf before it is
	 * replaced. The file name is the alias with each * turned into _, then
	 * _day_month_year_hour_minute and .jks. The store and entry passwords are both the key entry
	 * password. Two backups in the same minute share one name, so the later overwrites the
	 * earlier. Any failure, including a ClassCastException when the entry is not a private key
	 * entry, is only logged, so addEntry still goes on.
	 */
	private void backupEntry(String alias)
	{
		try
		{
			if(this.keystore.containsAlias(alias))
			{
				String keyEntryPassword     =   getKeyEntryPassword(alias);
				ProtectionParameter protectionParam     =   new  KeyStore.PasswordProtection(this.getCharArray(keyEntryPassword));
				PrivateKeyEntry keyEntry    =   (PrivateKeyEntry)this.keystore.getEntry(alias,protectionParam);
				
				PrivateKey privateKey       =   keyEntry.getPrivateKey();
				
				SimpleDateFormat dateFormat =   new SimpleDateFormat("dd_MM_yy_HH_mm");
				X509Certificate[] certArr   =   (X509Certificate[]) keyEntry.getCertificateChain();
				
				String backupFile           =   alias.replace("*", "_")+"_"+dateFormat.format(new Date())+".jks";
				// Constructing the backup store already creates its file.
				SSLKeystore backupKeystore  =   new SSLKeystore("conf",backupFile,keyEntryPassword,null);
				
				backupKeystore.loadKeystore();
				backupKeystore.getKeystore().setEntry(alias,new KeyStore.PrivateKeyEntry(privateKey, certArr),protectionParam);
				backupKeystore.saveKeystore();
			}
			else
			{
				out.log(Level.INFO,"KeyEntry not found for alias : "+alias+" . Hence no backup is done");
			}
			}
		catch(Exception e)
		{
			out.log(Level.INFO, " " ,e);
		}
	}
	
	/**
	 * Upserts the ADSKeystoreEntry row keyed by ALIAS: adds a new row when none matches, otherwise
	 * updates KEY_PASS. Errors are logged and swallowed.
	 */
	static void setKeystoreMapping(String alias, String keyEntryPassword)
	{
		try
		{
			Criteria c 		= 	new Criteria(Column.getColumn("ADSKeystoreEntry", "ALIAS"), alias, QueryConstants.EQUAL);
			DataObject dO 	= 	CommonUtil.getPersistence().get("ADSKeystoreEntry",c);
			Row r           =   dO.getRow("ADSKeystoreEntry");
			
			if(r==null)
			{
				r = new Row("ADSKeystoreEntry");
				r.set("ALIAS",alias);
				r.set("KEY_PASS",keyEntryPassword);
				
				dO.addRow(r);
			}
			else
			{
				r.set("KEY_PASS",keyEntryPassword);
				dO.updateRow(r);
			}
			CommonUtil.getPersistence().update(dO);
		}
		catch(Exception e)
		{
			out.log(Level.INFO, " " ,e);
		}
	}
	
	private void deleteKeyMappingEntry(String alias)
	{
		try
		{
			Criteria c = new Criteria(Column.getColumn("ADSKeystoreEntry", "ALIAS"), alias, QueryConstants.EQUAL);
			CommonUtil.getPersistence().delete(c);
		}
		catch(Exception e)
		{
			out.log(Level.INFO, " " ,e);
		}
	}
	
	/**
	 * Returns KEY_PASS from the alias's mapping row. It falls back to a built-in default when
	 * there is no row or the lookup fails.
	 */
	private String getKeyEntryPassword(String alias)
	{
		String password	 =	"adventnet";
		
		try
		{
			Criteria c 		= 	new Criteria(Column.getColumn("ADSKeystoreEntry", "ALIAS"), alias, QueryConstants.EQUAL);
			DataObject dO 	= 	CommonUtil.getPersistence().get("ADSKeystoreEntry",c);
			if(!dO.isEmpty())
			{
				password    =	(String)dO.getRow("ADSKeystoreEntry").get("KEY_PASS"); 
			}
		}
		catch(Exception e)
		{
			out.log(Level.INFO, " " ,e);
		}
		
		return password;
	}
	
	/**
	 * False both when no row matches and when the lookup throws.
	 */
	static boolean isDBEntryExists(String alias)
	{
		boolean result  =   false;
		try
		{
			Criteria c 		= 	new Criteria(Column.getColumn("ADSKeystoreEntry", "ALIAS"), alias, QueryConstants.EQUAL);
			DataObject dO 	= 	CommonUtil.getPersistence().get("ADSKeystoreEntry",c);
			if(!dO.isEmpty())
			{
				result      =   true; 
			}
		}
		catch(Exception e)
		{
			out.log(Level.INFO, " " ,e);
		}
		return result;
	}
	
	
	/**
	 * Method which will add the applied certificate chain to the ssl keystore
	 * @param primaryCert
	 * @param additionalCerts
	 * @param privateKey
	 * @param keyEntryPassword
	 * @throws Exception
	 */
	void applyCertificate(X509Certificate primaryCert, ArrayList<X509Certificate> additionalCerts, PrivateKey privateKey,String keyEntryPassword) throws Exception 
	{
		  // The CN of primaryCert is the alias. The stored chain is exactly additionalCerts in
		  // list order, and primaryCert itself serves only for the alias and the SAN names.
		  String alias                 =   CertificateUtil.getCNFromCertificate(primaryCert);
		  String tempFile              =   "temp_server_"+System.currentTimeMillis()+".p12";
		  X509Certificate[] certChain  =   additionalCerts.toArray(new X509Certificate[additionalCerts.size()]);  
		  // With no explicit password, the stored mapping or the built-in default is used.
		  String password              =   keyEntryPassword != null ? keyEntryPassword : getKeyEntryPassword(alias);
		  ProtectionParameter protectionParam     =   new  KeyStore.PasswordProtection(password.toCharArray());
		  
		  // With no new key, the one already stored under the CN is reused. An entry protected by
		  // this password must therefore exist, or getEntry/getPrivateKey fails.
		  if(privateKey == null)
		  {
			  PrivateKeyEntry pkEntry      =   (PrivateKeyEntry)this.keystore.getEntry(alias,protectionParam);
				
				privateKey                   =   pkEntry.getPrivateKey(); 
		  }
		  
		  addEntry(alias, privateKey, certChain ,password);
		  // The mapping is written only for an explicitly given password. Otherwise the password
		  // just read from the mapping is still correct.
		  if(keyEntryPassword!=null)
		  {
			  setKeystoreMapping(alias,password);
		  }
		  
          /*
           * Writes the applied certificate and key to a temporary PKCS12 file
           * so that it can be downloaded by the user.
           */
          SSLKeystore pfxKeystore     =   new SSLKeystore(SSLConstants.DEFAULT_CERTIFICATE_DIR,tempFile,password,"PKCS12");
          
          pfxKeystore.loadKeystore();
          pfxKeystore.getKeystore().setEntry(alias,new KeyStore.PrivateKeyEntry(privateKey,certChain),protectionParam);
          
          pfxKeystore.saveKeystore();
          
          // Hands the PKCS12 file name and password, the CN and the SAN names to SSLAction through
          // its set methods.
          SSLAction.generatedP12FilePassword.set(password);
          SSLAction.generatedP12File.set(tempFile);
          SSLAction.primaryCertCN.set(alias);
          SSLAction.sanNames.set(CertificateUtil.getSubjectAlternativeNames(primaryCert));
          
	}
	
	
	/**
	 * Method which will add the applied certificate chain to the ssl keystore
	 * @param primaryCert
	 * @param additionalCerts
	 * @param privateKey
	 * @param keyEntryPassword
	 * @param keyStoreFileName
	 * @throws Exception
	 */
	void applyCertificate(X509Certificate primaryCert, ArrayList<X509Certificate> additionalCerts, PrivateKey privateKey,String keyEntryPassword,String keyStoreFileName) throws Exception 
	{
		  // Same steps as the other applyCertificate, but the PKCS12 copy goes to
		  // conf/keyStoreFileName and nothing is handed to SSLAction.
		  String alias                 =   CertificateUtil.getCNFromCertificate(primaryCert);
		  X509Certificate[] certChain  =   additionalCerts.toArray(new X509Certificate[additionalCerts.size()]);  
		  String password              =   keyEntryPassword != null ? keyEntryPassword : getKeyEntryPassword(alias);
		  ProtectionParameter protectionParam     =   new  KeyStore.PasswordProtection(password.toCharArray());
		  
		  if(privateKey == null)
		  {
			  PrivateKeyEntry pkEntry      =   (PrivateKeyEntry)this.keystore.getEntry(alias,protectionParam);
				
				privateKey                   =   pkEntry.getPrivateKey(); 
		  }
		  
		  addEntry(alias, privateKey, certChain ,password);
		  if(keyEntryPassword!=null)
		  {
			  setKeystoreMapping(alias,password);
		  }
		  // If that file already exists, it is loaded with this password and only the alias's
		  // entry is replaced; other entries stay.
		  SSLKeystore pfxKeystore     =   new SSLKeystore("conf",keyStoreFileName,password,"PKCS12");
		  
		  pfxKeystore.loadKeystore();
		  pfxKeystore.getKeystore().setEntry(alias,new KeyStore.PrivateKeyEntry(privateKey,certChain),protectionParam);
		  
		  pfxKeystore.saveKeystore();
		  
	   }
	
	/**
	 * Backup runs before the reload, so it reads the entry still held in memory. The reload then
	 * makes the new entry go onto the file's current contents. keyEntryPassword must be non-null.
	 */
	void addEntry(String alias,PrivateKey privateKey,X509Certificate[] certChain,String keyEntryPassword) throws Exception
    {
		  this.backupEntry(alias);
		  
		  this.loadKeystore();

		  this.keystore.setEntry(alias,new KeyStore.PrivateKeyEntry(privateKey,certChain),new KeyStore.PasswordProtection(keyEntryPassword.toCharArray()));

		  this.saveKeystore();
    }
	
	/**
	 * A null password maps to a null char array, which KeyStore load accepts without an integrity
	 * check.
	 */
	private char[] getCharArray(String password)
	{
		return password != null ? password.toCharArray() : null;
	}
	
    private void setKeystoreType(String keystoreType)
    {
        this.keystoreType = keystoreType;
    }
    
    KeyStore getKeystore() {
        return this.keystore;
    }

    String getPassword(){
        return this.keystorePassword;
    }
    
    String getKeyStorePath(){
    	return this.keystoreFile.getPath();
    }

    public File getKeystoreFile()
    {
        return keystoreFile;
    }

    /**
     * Affects only later loads and saves.
     */
    public void setKeystoreFile(File keystoreFile)
    {
        this.keystoreFile = keystoreFile;
    }

    public String getKeystorePassword()
    {
        return keystorePassword;
    }

    private void setKeystorePassword(String keystorePassword)
    {
    	this.keystorePassword = keystorePassword;
    }
}
