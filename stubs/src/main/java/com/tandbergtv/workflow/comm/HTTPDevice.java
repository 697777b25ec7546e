// Stand-in for the workflow engine's HTTP destination: a resource reached at a URL.
package com.tandbergtv.workflow.comm;

public class HTTPDevice implements IDestination {

    private final String name;
    private final String url;

    public HTTPDevice(String name, String url) {
        this.name = name;
        this.url = url;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
