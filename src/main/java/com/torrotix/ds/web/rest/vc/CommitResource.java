/*
 * Converts version control commits to JSON. The basic form holds the id, user, time and comment,
 * and the extended form adds the paths modified and deleted. Both forms are supplied to the
 * inherited AbstractResource output methods.
 */
package com.torrotix.ds.web.rest.vc;

import com.torrotix.air.vc.Commit;
import com.torrotix.commons.webext.util.AbstractResource;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

public class CommitResource extends AbstractResource<Commit> {
    /**
     * Creates a new instance.
     * @return A new instance
     */
    public static CommitResource getInstance() {
        // Returns a new resource on every call; nothing is cached or shared.
        return new CommitResource();
    }
    
    /** 
     * {@inheritDoc}
     * @see com.torrotix.commons.webext.util.AbstractResource#getBasicJSON(java.lang.Object)
     */
    @Override
    protected JSONObject getBasicJSON(Commit target) throws Exception {
        // {"commitId":"1","committer":"<user>","commitTime":"1282733878.0","comment":"<comment>"}
        JSONObject result = new JSONObject();
        // Values are copied from the commit exactly as returned, with no formatting of the id or
        // time.
        result.put("commitId", target.getId());
        result.put("committer", target.getUser());
        result.put("commitTime", target.getTime());
        result.put("comment", target.getComment());
        return result;
    }
    
    /** 
     * {@inheritDoc}
     * @see com.torrotix.commons.webext.util.AbstractResource#getExtendedJSON(java.lang.Object)
     */
    @Override
    protected JSONObject getExtendedJSON(Commit target)
            throws Exception {
        // {"pathsModified":[], "pathsDeleted":[]}
        JSONObject result = new JSONObject();
        
        // Each path list is copied into a JSONArray one entry at a time, so an empty list gives an
        // empty array and the key is still present.
        JSONArray pathsModified = new JSONArray();
        for (String path : target.getPathModifiedList()) {
            pathsModified.put(path);
        }
        result.put("pathsModified", pathsModified);
        
        // Deleted paths are kept in their own array, apart from modified paths, as in the shape
        // shown above.
        JSONArray pathsDeleted = new JSONArray();
        for (String path : target.getPathDeletedList()) {
            pathsDeleted.put(path);
        }
        result.put("pathsDeleted", pathsDeleted);
        
        return result;
    }
}
