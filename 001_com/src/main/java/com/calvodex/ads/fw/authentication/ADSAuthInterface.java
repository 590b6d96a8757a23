package com.calvodex.ads.fw.authentication;

import java.util.List;

/**
 * A product's choice of the authenticators a user has to pass in a multi-factor log-in step
 * (the class named by the MULTI_FACTOR_AUTH_IMPL_CLASS product parameter).
 */
public interface ADSAuthInterface {

    /** Of the step's configured authenticators, those that apply to the user; empty skips the step. */
    public List<ADSAuthDO> getAuthenticatorsList(Long factorId, List<ADSAuthDO> authDOs, String userName, String domainName) throws Exception;
}
