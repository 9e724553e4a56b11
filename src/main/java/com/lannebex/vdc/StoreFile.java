/*
 * Keeps a single JSON file of encrypted string fields at directoryPath joined with fileName,
 * guarded by a hash stored under the "hash" key. Every read and write goes first through
 * readVerifiedStore, which loads the file, strips "hash", recomputes it over the rest and deletes
 * the file when the hash is missing or differs. Readers decrypt values with the cipher. Writers
 * encrypt new values, merge them into the verified object, rehash and overwrite the whole file.
 * The two stream fields are shared by all methods, and each open method closes both first.
 * Failures come back as StoreFileErrorCode values; the public methods do not throw them.
 */
package com.lannebex.vdc;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoreFile {
    public static final String TAG = MonitorLogin.class.getSimpleName();

    /**
     * Shared by every instance: the first initCipher call that gets a non-empty value from
     * MonitorAgent caches it here, and later instances reuse it without asking again; while it
     * stays empty, each new instance asks again.
     */
    public static String deviceIdHash = "";

    /**
     * Every operation reports its outcome with one of these codes; only Success means the whole
     * operation finished.
     */
    public enum StoreFileErrorCode
    {
        Success,
        FailedCreate,
        FailedDelete,
        FailedIntegrity,
        FailedIntegrityGen,
        FailedWrite,
        FailedOpen,
        FailedClose,
        FailedRead,
        BadFile,
        FailedFieldNonExist,
        FailedEncrypt,
        FailedDecrypt,
        BadArgument,
    }

    /**
     * Joined to directoryPath with File.separator to form the store path; with directoryPath
     * "/data/x" the file is "/data/x/vdcstore.dat".
     */
    public String fileName = "vdcstore.dat";
    public String directoryPath;
    /**
     * At most one of these streams is open at a time, because each open method closes both before
     * opening its own; null is how the open methods tell that a stream is closed.
     */
    public FileOutputStream outputStream = null;
    public FileInputStream inputStream = null;
    /**
     * Stays null when no device id hash is available or construction throws; every encrypt or
     * decrypt path checks for null and returns FailedEncrypt or FailedDecrypt.
     */
    public AESCryptoUtils cipher = null;

    public StoreFile() {
        initCipher();
        this.directoryPath = "/sdcard/";
    }

    /**
     * The path is used as given; a null path is concatenated as the text "null", giving
     * "null/vdcstore.dat".
     */
    public StoreFile(String path) {
        initCipher();
        this.directoryPath = path;
    }

    /**
     * Closes output before input; if a close throws, the method returns FailedClose, that stream
     * keeps its non-null reference, and when the output close throws the input stream is not
     * closed at all.
     */
    public final StoreFileErrorCode closeStreams() {
        StoreFileErrorCode error = StoreFileErrorCode.Success;

        try {
            if (outputStream != null) {
                // if output stream is opened, close the output stream
                outputStream.close();
                outputStream = null;
            }

            if (inputStream != null) {
                // if input stream is opened, close the input stream
                inputStream.close();
                inputStream = null;
            }

        } catch (Exception e) {
            String log = "Failed to close file " + fileName +
                    " error = " + e.getMessage();
            error = StoreFileErrorCode.FailedClose;
        }

        return error;
    }

    /**
     * Builds the cipher from the device id hash; on any failure it returns quietly and leaves
     * cipher unchanged, so later field operations fail with an encrypt or decrypt code rather than
     * here.
     */
    public final void initCipher() {

        if (StoreFile.deviceIdHash.isEmpty() == true) {
            StoreFile.deviceIdHash = MonitorAgent.getInstance().GetDeviceIdHashedValue();
        }

        // No device id hash means no key, so cipher keeps its current value, which is null for a
        // new instance.
        if (StoreFile.deviceIdHash.isEmpty() == true) {
            return;
        }

        // The key bytes depend only on the cached device id hash, so every instance on the same
        // device derives the same key and can read what another wrote.
        byte[] keyBytes = KDA.deriveKeyBlocks(StoreFile.deviceIdHash);
        // A constant 16-byte salt, identical for every instance, which keeps the derived cipher
        // reproducible across instances.
        byte[] salt = new byte[]{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

        try {

            cipher = new AESCryptoUtils(keyBytes, salt);
        } catch (Exception ex) {
            // cipher stays null; encrypt and decrypt calls then report failure
        }
    }

    /**
     * Opens the store for reading; an input stream that is already open is returned as is, keeping
     * its current read position. A missing file makes FileInputStream throw, which becomes
     * FailedOpen.
     */
    public final StoreFileErrorCode openInputStream() {
        StoreFileErrorCode error = StoreFileErrorCode.Success;

        try {
            if (inputStream != null) {
                return  StoreFileErrorCode.Success;
            }

            //close all the open streams
            StoreFileErrorCode closeErrCode = closeStreams();
            if (closeErrCode != StoreFileErrorCode.Success) {
                return closeErrCode;
            }

            inputStream = new FileInputStream(directoryPath + File.separator + fileName);
            error = StoreFileErrorCode.Success;
        } catch (Exception e) {
            String log = "Failed to open file " + fileName +
                    " error = " + e.getMessage();
            error = StoreFileErrorCode.FailedOpen;
        }

        return error;
    }

    /**
     * The toString call on a String returns the same text; null data throws NullPointerException,
     * which the calling methods catch and report as a failure code.
     */
    public final String computeHash(String data) throws NoSuchAlgorithmException {
        String hashValue = AESCryptoUtils.sha256Hash(data.toString());
        return hashValue;
    }

    /**
     * Creates the store only when no file exists; an existing file returns Success without being
     * checked. A new file holds just an empty object plus its hash, and any exception closes the
     * streams and deletes the file.
     */
    public StoreFileErrorCode createStore() {
        StoreFileErrorCode error = StoreFileErrorCode.Success;

        try {
            // check exists
            File file = new File(directoryPath + File.separator + fileName);

            if (file.exists()) {
                String log = "Store file " + directoryPath +
                        " already exists at " + directoryPath;
                return  StoreFileErrorCode.Success;
            }

            // create store file
            if (file.createNewFile() == false) {
                String log = "Failed to create Store file " + directoryPath +
                        " at " + directoryPath;
                return  StoreFileErrorCode.FailedCreate;
            }

            error = openOutputStream();
            if (error != StoreFileErrorCode.Success ) {
                return error;
            }

            // compute SHA for the store file
            JSONObject rootFields = new JSONObject();

            // Hashing the object before "hash" is added matches readVerifiedStore, which removes
            // "hash" and then hashes what is left.
            String hashValue = computeHash(rootFields.toString());

            rootFields.put("hash", hashValue);
            // write data to the file and close the file

            outputStream.write(rootFields.toString().getBytes());
            error = closeStreams();
            if (error != StoreFileErrorCode.Success) {
                return error;
            }

            error = StoreFileErrorCode.Success;
        } catch (Exception e) {
            String log = "Failed to create Store file " + directoryPath +
                    " at " + directoryPath + " error = " + e.getMessage();
            error = StoreFileErrorCode.FailedCreate;
            closeStreams();
            deleteStore();
        }

        return error;
    }

    /**
     * FileOutputStream without the append flag truncates the file on open, so callers build the
     * complete new content before calling this.
     */
    public final StoreFileErrorCode openOutputStream() {
        StoreFileErrorCode error = StoreFileErrorCode.Success;

        try {
            if (outputStream != null) {
                return  StoreFileErrorCode.Success;
            }

            //close all the open streams
            StoreFileErrorCode closeErrCode = closeStreams();
            if (closeErrCode != StoreFileErrorCode.Success) {
                return closeErrCode;
            }

            outputStream = new FileOutputStream(directoryPath + File.separator + fileName);

            error = StoreFileErrorCode.Success;
        } catch (Exception e) {
            String log = "Failed to open file " + fileName +
                    " error = " + e.getMessage();
            error = StoreFileErrorCode.FailedOpen;
        }

        return error;
    }

    /**
     * A file that does not exist counts as Success, so the cleanup paths can call this without
     * checking first.
     */
    public StoreFileErrorCode deleteStore() {
        StoreFileErrorCode error = StoreFileErrorCode.Success;

        try {
            // check if exists
            File file = new File(directoryPath + File.separator + fileName);

            if (file.exists() == false) {
                String log = "Store file " + directoryPath +
                        " does not exists at " + directoryPath;
                return  StoreFileErrorCode.Success;
            }

            // delete the file and return success
            if (file.delete() == false) {
                String log = "Failed to delete Store file " + directoryPath +
                        " at " + directoryPath;
                return  StoreFileErrorCode.FailedDelete;
            }
            
            error = StoreFileErrorCode.Success;
        } catch (Exception e) {
            String log = "Failed to delete Store file " + directoryPath +
                    " at " + directoryPath + " error = " + e.getMessage();
            error = StoreFileErrorCode.FailedDelete;
        }
        return error;
    }

    /**
     * Reads the whole file, verifies its hash and appends the parsed object, without "hash", to
     * rootFields. Missing "hash" returns BadFile and a hash mismatch returns FailedIntegrity, both
     * after deleting the file. Other exceptions, such as text that is not JSON, return FailedRead
     * and keep the file.
     */
    public final StoreFileErrorCode readVerifiedStore(JSONArray rootFields) {

        StoreFileErrorCode error = StoreFileErrorCode.Success;

        try {
            error = openInputStream();
            if (error != StoreFileErrorCode.Success) {
                return error;
            }

            // get file length
            File file = new File(directoryPath + File.separator + fileName);
            // The buffer is sized from the file length, and a single read call fills it.
            byte[] dataBytes = new byte[(int)file.length()];
            inputStream.read(dataBytes);

            // get file data
            String data = new String(dataBytes, "UTF-8");
            JSONObject rootlevel = new JSONObject(data);

            if (rootlevel.has("hash") == false) {
                closeStreams();

                deleteStore();
                return StoreFileErrorCode.BadFile;
            }

            // parse hash and remove this from JSON
            String hashValue = rootlevel.getString("hash");
            // Removing "hash" lets the check hash the same content the writer hashed, and keeps
            // "hash" out of the fields that callers decrypt or rewrite.
            rootlevel.remove("hash");

            error = StoreFileErrorCode.Success;
            // do integrity verification
            try {
                // get the hash of data
                String hash = computeHash(rootlevel.toString());
                // The check passes only when toString of the object without "hash" gives the same
                // text that was hashed when the file was written.
                if (hash.equals(hashValue) == false) {
                    error = StoreFileErrorCode.FailedIntegrity;
                }

            } catch (Exception e) {
                String log = "Integrity Verification failed error = " + e.getMessage();
                error = StoreFileErrorCode.FailedIntegrity;
            }

            // check the integrity
            if (error != StoreFileErrorCode.Success) {
                //integrity check failed, close the streams, delete store and return
                closeStreams();

                deleteStore();
                return StoreFileErrorCode.FailedIntegrity;
            }

            // data read from file and integrity checked now attach to root element and return this
            rootFields.put(rootlevel);

            //close all the open streams
            StoreFileErrorCode closeErrCode = closeStreams();
            if (closeErrCode != StoreFileErrorCode.Success) {
                return closeErrCode;
            }

            error = StoreFileErrorCode.Success;
        } catch (Exception e) {
            String log = "Failed to read all field in readAllFields from Store file error = " +
                    e.getMessage();
            error = StoreFileErrorCode.FailedRead;
            closeStreams();
        }
        return error;
    }

    /**
     * Fills fields with the verified object and decrypts each value in place. The caller should
     * pass an empty array, since the object is appended and index 0 is read back. An object
     * holding only "hash" yields Success with an empty object.
     */
    public StoreFileErrorCode readAll(JSONArray fields) {
        StoreFileErrorCode error = StoreFileErrorCode.Success;

        try {
            // read the file and check its integrity
            error = readVerifiedStore(fields);

            if (error != StoreFileErrorCode.Success) {
                // read or integrity check failed
                return error;
            }

            // data is valid get JSON object
            if (fields.length() <= 0) {
                // no data was read
                deleteStore();
                return StoreFileErrorCode.BadFile;
            }

            JSONObject rootLevel = (JSONObject) fields.get(0);

            // decrypt every field in place
            Iterator<String> keys = rootLevel.keys();

            while (keys.hasNext()) {
                String key = keys.next();

                String value = rootLevel.getString(key);

                // Checked inside the loop, so a store with no fields returns Success even when
                // cipher is null.
                if (cipher == null) {
                    String log = "AESCryptoUtils is null, Failed to decrypt field " + key +
                            " value in readField";
                    return StoreFileErrorCode.FailedDecrypt;
                }

                // When decryption fails partway, keys already handled hold plain text and the rest
                // stay encrypted in the caller's array.
                String decryptValue = cipher.decode(value);
                if (decryptValue == null) {
                    String log = "Failed to decrypt field " + key +
                            " value in readAll";
                    return StoreFileErrorCode.FailedDecrypt;
                }

                // update the fields with decrypted value now
                rootLevel.put(key, decryptValue);
            }

            error = StoreFileErrorCode.Success;

        } catch (Exception e) {
            String log = "Failed to read fields from Store file error = " +
                    e.getMessage();
            error = StoreFileErrorCode.FailedRead;
        }
        return error;
    }

    /**
     * Verifies the store, looks up key and decrypts its value into value. A missing key returns
     * FailedFieldNonExist, and a value that is not a string makes getString throw, which gives
     * FailedRead.
     */
    public StoreFileErrorCode readField(String key, StringBuilder value) {
        StoreFileErrorCode error = StoreFileErrorCode.Success;

        try {
            JSONArray fields = new JSONArray();
            // read the file and check its integrity
            error = readVerifiedStore(fields);

            if (error != StoreFileErrorCode.Success) {
                // read or integrity check failed
                return error;
            }

            // data is valid get JSON object
            if (fields.length() <= 0) {
                // no data was read
                deleteStore();
                return StoreFileErrorCode.BadFile;
            }

            JSONObject rootLevel = (JSONObject) fields.get(0);
            // now read and return required field
            if (rootLevel.has(key) == false) {
                // key field does not exist in JSON
                String log = "Field " + key + " doesnot exists in store file";
                error = StoreFileErrorCode.FailedFieldNonExist;
                return error;
            }

            String fieldValue = rootLevel.getString(key);

            if (cipher == null) {
                String log = "AESCryptoUtils is null, Failed to decrypt field " + key +
                        " value in readField";
                return StoreFileErrorCode.FailedDecrypt;
            }

            String decryptValue = cipher.decode(fieldValue);
            if (decryptValue == null) {
                String log = "Failed to decrypt field " + key +
                        " value in readField";
                return StoreFileErrorCode.FailedDecrypt;
            }

            // The builder is cleared only after decryption succeeds, so on any failure the
            // caller's previous contents stay.
            value.delete(0, value.length());
            value.append(decryptValue);

            error = StoreFileErrorCode.Success;

        } catch (Exception e) {
            String log = "Failed to read field " + key + " from Store file error = " +
                e.getMessage();
            error = StoreFileErrorCode.FailedRead;
        }
        return error;
    }

    /**
     * Starts from BadArgument so that a null builder returns that code before the store is
     * touched.
     */
    public StoreFileErrorCode readPrivacyKey(StringBuilder value) {
        StoreFileErrorCode error = StoreFileErrorCode.BadArgument;

        if (value == null) {
            return error;
        }

        // get privacy key from store file
        return readField("key", value);
    }

    /**
     * Adds or replaces one encrypted field. The store must already exist, since a missing file
     * gives FailedOpen from the read step, so createStore has to run first. A null or empty value
     * returns FailedEncrypt before anything is written.
     */
    public StoreFileErrorCode writeField(String key, String value) {
        StoreFileErrorCode error = StoreFileErrorCode.Success;

        try {
            JSONArray fields = new JSONArray();

            // read existing field
            error = readVerifiedStore(fields);

            if (error != StoreFileErrorCode.Success) {
                // read or integrity check failed
                return error;
            }

            // data is valid get JSON object
            if (fields.length() <= 0) {
                // no data was read
                deleteStore();
                return StoreFileErrorCode.BadFile;
            }

            if (cipher == null) {
                String log = "AESCryptoUtils is null, Failed to encrypt" + key +
                        " value in writeField";
                return StoreFileErrorCode.FailedEncrypt;
            }

            if (value == null || value.isEmpty() == true) {
                String log = "Field " + key + " to be encrypted is not a valid value";
                return StoreFileErrorCode.FailedEncrypt;
            }

            String encryptValue = cipher.encode(value);
            if (encryptValue == null) {
                String log = "Failed to encrypt field " + key +
                        " value in writeField";
                return StoreFileErrorCode.FailedEncrypt;
            }

            // rootLevel comes back from readVerifiedStore without "hash", so the hash computed
            // next covers the same keys a later read will hash.
            JSONObject rootLevel = (JSONObject) fields.get(0);

            // add the new field to rootlevel
            rootLevel.put(key, encryptValue);

            // compute hash value
            String hashValue = computeHash(rootLevel.toString());
            rootLevel.put("hash", hashValue);

            // write data to the file and close the file
            error = openOutputStream();
            if (error != StoreFileErrorCode.Success) {
                return error;
            }

            outputStream.write(rootLevel.toString().getBytes());
            error = closeStreams();
            if (error != StoreFileErrorCode.Success) {
                return error;
            }

            error = StoreFileErrorCode.Success;

        } catch (Exception e) {
            String log = "Failed to write field " + key + " in Store file error = " +
                    e.getMessage();
            error = StoreFileErrorCode.FailedWrite;
            closeStreams();
        }
        return error;
    }

    /**
     * Encrypts every entry of fields and merges them into the verified store in one rewrite. All
     * values are checked and encrypted before the file is opened, so a bad value partway through
     * returns without changing the file. An empty fields object rewrites the existing content with
     * a freshly computed hash.
     */
    public StoreFileErrorCode writeFields(JSONObject fields) {
        StoreFileErrorCode error = StoreFileErrorCode.Success;

        try {
            JSONArray rootFields = new JSONArray();

            // read existing field
            error = readVerifiedStore(rootFields);

            if (error != StoreFileErrorCode.Success) {
                // read or integrity check failed
                return error;
            }

            // data is valid get JSON object
            if (rootFields.length() <= 0) {
                // no data was read
                deleteStore();
                return StoreFileErrorCode.BadFile;
            }

            JSONObject rootLevel = (JSONObject) rootFields.get(0);

            // encrypt each given field and add it to the root level
            Iterator<String> keys = fields.keys();

            while (keys.hasNext()) {
                String key = keys.next();

                // A value that is not a string makes getString throw, which ends the call with
                // FailedWrite.
                String value = fields.getString(key);

                if (cipher == null) {
                    String log = "AESCryptoUtils is null, Failed to encrypt" + key +
                            " value in writeField";
                    return StoreFileErrorCode.FailedEncrypt;
                }

                if (value == null || value.isEmpty() == true) {
                    String log = "Field " + key + " to be encrypted is not a valid value";
                    return StoreFileErrorCode.FailedEncrypt;
                }

                String encryptValue = cipher.encode(value);
                if (encryptValue == null) {
                    String log = "Failed to encrypt field " + key +
                            " value in writeFields";
                    return StoreFileErrorCode.FailedEncrypt;
                }

                // add the new field to rootlevel
                rootLevel.put(key, encryptValue);
            }

            // compute hash value
            String hashValue = computeHash(rootLevel.toString());
            rootLevel.put("hash", hashValue);

            // write data to the file and close the file
            error = openOutputStream();
            if (error != StoreFileErrorCode.Success) {
                return error;
            }

            outputStream.write(rootLevel.toString().getBytes());
            error = closeStreams();
            if (error != StoreFileErrorCode.Success) {
                return error;
            }

            error = StoreFileErrorCode.Success;

        } catch (Exception e) {
            String log = "Failed to write fields in Store file error = " +
                    e.getMessage();
            error = StoreFileErrorCode.FailedWrite;
            closeStreams();
        }
        return error;

    }
}
