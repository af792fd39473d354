/*
 * Holds one dictionary's catalog data, and derives from its URL both a download URL and a
 * dot-separated local path name.
 */
package com.fenlerel.msdict.viewer;

public class DictionaryInfo
{
    protected String url;
    protected String path;
    protected String name;
    protected String description;
    protected int fileSize;
    protected int version;
    protected String language;
    protected String downloadUrl;

    /** The dictionary server whose record URLs have a download URL beside them (a setting) */
    public static String serverUrl = "http://dicts.vendor.example";

    public DictionaryInfo(String name, String description, int fileSize, int version, String url,
                    String language, String downloadUrl)
    {
        init(name, description, fileSize, version, url, language, downloadUrl);
    }

    public String getName()
    {
        return name;
    }

    /**
     * Precondition: url is non-null. When no download URL is given and url is serverUrl followed
     * by "/cgi-bin/pdb?file=", the download URL becomes serverUrl + "/dicts/" + the file part; for
     * example, file=en.pdb gives serverUrl + "/dicts/en.pdb".
     */
    void init(String name, String description, int fileSize, int version, String url,
                    String language, String downloadUrl)
    {
        // get unique path for the dictionary
        this.url = url;
        this.name = name;
        this.description = description;
        this.fileSize = fileSize;
        this.version = version;
        this.language = language;
        this.downloadUrl = downloadUrl;

        if (this.downloadUrl == null &&
                        this.url.startsWith(serverUrl + "/cgi-bin/pdb?file="))
        {
            this.downloadUrl = serverUrl + "/dicts/" +
                            this.url.substring((serverUrl + "/cgi-bin/pdb?file=").length());
        }

        int indexOfColon = url.indexOf(":");
        if (indexOfColon >= 0)
        {
            int i = indexOfColon;
            i++;
            while (this.url.charAt(i) == '/')
                i++;
            this.path = this.url.substring(i);
        }
        else
        {
            this.path = this.url;
        }

        this.path = this.path.replace('/', '.');
        this.path = this.path.replace('?', '.');
        this.path = this.path.replace(':', '.');
    }

    public String getUrl()
    {
        return url;
    }

    public String getPath()
    {
        return path;
    }

    public String getDescription()
    {
        return description;
    }

    public String getLanguage()
    {
        return language;
    }

    public int getFileSize()
    {
        return fileSize;
    }

    public int getVersion()
    {
        return version;
    }

    public String getDownloadUrl()
    {
        return downloadUrl;
    }
}
