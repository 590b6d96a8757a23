// Stand-in for the application framework's security-filter URL rule (not served by any registry): the rule
// of the requested path that the framework's filter hands to the provider hooks (Authenticator,
// SecurityProvider). The code only passes it along and reads nothing from it, and SecurityFilter keeps no URL
// rules, so it carries nothing.
package com.adventnet.iam.security;

public class ActionRule {
}
