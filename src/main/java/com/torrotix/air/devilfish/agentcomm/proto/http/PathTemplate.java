/*
 * Fills a path template by plain text replacement of placeholder keys.
 */
package com.torrotix.air.devilfish.agentcomm.proto.http;

public class PathTemplate {

    
    private final String template;
    
    
    PathTemplate(String template) {
        this.template = template;
    }
    
    
    /**
     * Arguments alternate key then value and are turned into strings with toString; an odd count
     * or a key absent from the template throws. Example: template "/a/{id}" with ("{id}", 7) gives
     * "/a/7", replacing every occurrence.
     */
    public String getPath(Object...keyValPairs) {
        if (keyValPairs.length % 2 != 0)
            throw new IllegalArgumentException("key not matched with value");
        
        String path = template;
        for (int i = 0; i < keyValPairs.length; i += 2) {
            String k = keyValPairs[i].toString();
            String v = keyValPairs[i + 1].toString();
            if (template.indexOf(k) < 0)
                throw new IllegalArgumentException("key not in path: key=" + k);
            path = path.replace(k, v);
        }
        
        return path;
    }
}
