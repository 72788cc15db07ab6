/*
 * Checks imported JSON for encrypted strings that this server's key cannot decrypt, and replaces
 * slashes in file names. The public overloads start an iterative walk: a stack holds every object
 * and array still to visit. Each popped node has its scalar values checked and its nested
 * containers pushed. The first value that cannot be decrypted throws a TranslatableException,
 * which ends the whole walk.
 */
package com.torrotix.ds.web.rest;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.commons.util.crypto.CryptStringUtil;

import java.util.Iterator;
import java.util.Stack;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Shared helper code for import/export utilities
 */
public class ImportExportHelper {
    /**
     * All values in the JSONArray must either NOT be encrypted, or CAN be decrypted
     * with the encryption key on this server.
     * @throws JSONException
     * @throws TranslatableException
     */
    public static void assertAllValuesCanBeDecrypted(JSONArray obj) throws JSONException {
        _assertAllValuesCanBeDecrypted(obj);
    }

    /**
     * All values in the JSONObject must either NOT be encrypted, or CAN be decrypted
     * with the encryption key on this server.
     * @throws JSONException
     * @throws TranslatableException
     */
    public static void assertAllValuesCanBeDecrypted(JSONObject obj) throws JSONException {
        _assertAllValuesCanBeDecrypted(obj);
    }

    /**
     * All values in the JSON structure must either NOT be encrypted, or CAN be decrypted
     * with the encryption key on this server.
     * @throws JSONException
     * @throws TranslatableException
     */
    private static void _assertAllValuesCanBeDecrypted(Object obj) throws JSONException {
        // An explicit stack instead of recursion keeps deeply nested import data from growing the
        // call stack. Visiting order does not matter, since any failure aborts the walk.
        Stack<Object> objectsToSearch = new Stack<Object>();

        objectsToSearch.push(obj);

        while (objectsToSearch.size() > 0) {
            assertAllValuesCanBeDecrypted(objectsToSearch.pop(), objectsToSearch);
        }
    }

    /**
     * Checks the direct values of one JSONObject or JSONArray and pushes nested
     * objects and arrays onto the stack for later checking.
     * @throws JSONException
     * @throws TranslatableException
     */
    private static void assertAllValuesCanBeDecrypted(Object node, Stack<Object> objectsToSearch) throws JSONException {
        // Only JSONObject and JSONArray instances are ever pushed, so any node that is not an
        // object is an array here.
        if (node instanceof JSONObject) {
            JSONObject obj = (JSONObject) node;

            Iterator<String> iter = obj.keys();
            while (iter.hasNext()) {
                String key = iter.next();

                // Each value's kind is found by trial: first as an array, then as an object, with
                // each failed getter throwing JSONException. Only a value that is neither reaches
                // getString and the decryption check.
                try {
                    objectsToSearch.push(obj.getJSONArray(key));
                    continue;
                }
                catch (JSONException e) {
                    // Do nothing, it is not an array
                }

                try {
                    objectsToSearch.push(obj.getJSONObject(key));
                    continue;
                }
                catch (JSONException e) {
                    // Do nothing, it is not an object
                }

                String string = obj.getString(key);
                assertValueCanBeDecrypted(string);
            }
        }
        else {
            JSONArray arr = (JSONArray) node;
            for (int i = 0; i < arr.length(); i++) {
                try {
                    objectsToSearch.push(arr.getJSONArray(i));
                    continue;
                }
                catch (JSONException e) {
                    // Do nothing, it is not an array
                }

                try {
                    objectsToSearch.push(arr.getJSONObject(i));
                    continue;
                }
                catch (JSONException e) {
                    // Do nothing, it is not an object
                }

                String string = arr.getString(i);
                assertValueCanBeDecrypted(string);
            }
        }
    }

    /**
     * If the value is encrypted, the value CAN be decrypted
     * @throws TranslatableException
     */
    private static void assertValueCanBeDecrypted(String string) throws TranslatableException {
        // Failure is judged by the result: if decrypt returns the input unchanged, the value is
        // treated as not decryptable with this server's key. Values that are not encrypted are
        // never decrypted.
        if (CryptStringUtil.isEncrypted(string)) {
            String decrypted = CryptStringUtil.decrypt(string);
            if (string.equals(decrypted)) {
                throw new TranslatableException("The import data contains encrypted values which could " +
                    "not be decrypted. Please ensure that the encryption key from the server which " +
                    "created this file has been added to this server.");
            }
        }
    }

    /**
     * Returns the fileName argument, but with the characters \ and / replaced with _
     */
    public static String getValidFileName(String name) {
        // Both kinds of slash become underscores; for example, "a/b\c.json" becomes "a_b_c.json".
        return name.replace("/", "_").replace("\\", "_");
    }
}
