package com.calvodex.o365.server.msrestapi;

import com.microsoft.azure.AzureEnvironment;

/**
 * The Azure clouds a tenant can live in, named as the settings store them (ENVIRONMENT,
 * AZURE_ENVIRONMENT): the sign-in endpoint of each (from the Azure SDK), its Microsoft Graph
 * endpoint and its OAuth token endpoint. Every URL ends with '/'.
 */
public enum Environment {
    AzureCloud(AzureEnvironment.AZURE, "https://graph.microsoft.com/"),
    AzureChinaCloud(AzureEnvironment.AZURE_CHINA, "https://microsoftgraph.chinacloudapi.cn/"),
    AzureGermanyCloud(AzureEnvironment.AZURE_GERMANY, "https://graph.microsoft.de/"),
    AzureUSGovernment(AzureEnvironment.AZURE_US_GOVERNMENT, "https://graph.microsoft.us/");

    private final AzureEnvironment azureEnvironment;
    private final String msGraph;

    private Environment(AzureEnvironment azureEnvironment, String msGraph) {
        this.azureEnvironment = azureEnvironment;
        this.msGraph = msGraph;
    }

    /**
     * The environment of that name; a missing or unknown name gives the global cloud.
     */
    public static Environment getEnvironmentName(String name) {
        if (name != null) {
            for (Environment environment : values()) {
                if (environment.name().equalsIgnoreCase(name)) {
                    return environment;
                }
            }
        }
        return AzureCloud;
    }

    public String loginUrl() {
        String url = azureEnvironment.activeDirectoryEndpoint();
        return url.endsWith("/") ? url : url + "/";
    }

    public String msGraph() {
        return msGraph;
    }

    /**
     * Token endpoint of the organisations' common authority, where an authorization code is
     * redeemed.
     */
    public String tokenProvider() {
        return loginUrl() + "common/oauth2/token";
    }

    public AzureEnvironment getAzureEnvironment() {
        return azureEnvironment;
    }
}
