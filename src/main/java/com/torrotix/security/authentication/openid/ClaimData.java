/*
 * Wraps a successful userinfo response so that claims can be read whether the provider answered
 * with plain userinfo or with a signed JWT.
 */
package com.torrotix.security.authentication.openid;

import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.openid.connect.sdk.UserInfoSuccessResponse;
import com.nimbusds.openid.connect.sdk.claims.UserInfo;

import java.text.ParseException;

public class ClaimData {

    private JWTClaimsSet claimsSet;
    private UserInfo userInfo;

    ClaimData(UserInfoSuccessResponse response) throws ParseException {
        userInfo = response.getUserInfo();
        if (response.getUserInfoJWT() != null) {
            claimsSet = response.getUserInfoJWT().getJWTClaimsSet();
        }
        
        // A response with neither form is rejected, which guarantees that getStringClaim always
        // has a source to read from.
        if (userInfo == null && claimsSet == null) {
            throw new IllegalArgumentException("Success response contains no userinfo");
        }
    }

    public String getStringClaim(String claim) throws ParseException {
        // Plain userinfo takes precedence when both forms are present.
        if (userInfo != null) {
            return userInfo.getStringClaim(claim);
        } else {
            return claimsSet.getStringClaim(claim);
        }
    }
}
