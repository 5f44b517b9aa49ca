/*
 * Fetches instance metadata values over HTTP by appending a path to a URL prefix. The prefix comes
 * from the emr.hbase.ec2MetadataUrl system property or a built-in default. Each public getter maps
 * to a fixed metadata key and goes through getMetadata and get. get checks a per-path cache before
 * calling getFromHttp and keeps each answer for the life of the object.
 */
package emr.hbase.backup;

import com.google.common.collect.Maps;
import com.google.gson.Gson;

import java.io.File;
import java.util.Map;

import javax.annotation.concurrent.GuardedBy;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A simple class to retrieve metadata about the running EC2 instance. This information can be found at http://169.254.169.254/latest/meta-data/
 */
public class Ec2MetaData
{

    static Log log = LogFactory.getLog( Ec2MetaData.class );

    private final HttpClient httpClient;

    @GuardedBy( "get" )
    private final Map<String, String> cache = Maps.newHashMap();

    private final Gson gson = new Gson();

    /**
     * Read once when the class loads, so changing the system property later has no effect on this
     * prefix.
     */
    private static final String urlPrefix = System.getProperty( "emr.hbase.ec2MetadataUrl", "http://169.254.169.254/latest/" );

    private static final File extraInstanceDataFile = new File(
            "/mnt/var/lib/instance-controller/extraInstanceData.json" );

    public Ec2MetaData()
    {
        httpClient = new HttpClient();
    }

    public Ec2MetaData( HttpClient httpClient )
    {
        this.httpClient = httpClient;
    }

    /**
     * Holding the monitor across the HTTP call makes concurrent lookups wait for each other, and
     * each path is fetched successfully at most once. A failed fetch throws before cache.put, so
     * nothing is stored and the next call tries again.
     */
    private synchronized String get( String url )
    {
        String result = cache.get( url );

        if ( result == null )
        {
            result = getFromHttp( url );
            cache.put( url, result );
        }
        return result;
    }

    private String getFromHttp( String url )
    {
        String completeUrl = urlPrefix + url;

        GetMethod getMethod = new GetMethod( completeUrl );

        try
        {
            int status = httpClient.executeMethod( getMethod );
            // The RuntimeException thrown here is caught by the catch below and wrapped again.
            // Callers therefore see the outer message with this one as its cause.
            if ( status < 200 || status > 299 )
            {
                throw new RuntimeException(
                        "Non-2xx status code received when retrieving EC2 metadata at URL: " + completeUrl );
            }

            return getMethod.getResponseBodyAsString();

        }
        catch ( Exception e )
        {
            throw new RuntimeException( "Exception when retrieving EC2 metadata at URL: " + completeUrl, e );
        }
        finally
        {
            // Runs after the body has been read into a String, and releases the connection whether
            // the request succeeded or failed.
            getMethod.releaseConnection();
        }
    }


    private String getMetadata( String key )
    {
        return get( "meta-data/" + key );
    }

    public String getInstanceId()
    {
        return getMetadata( "instance-id" );
    }

    public String getPrivateIp()
    {
        return getMetadata( "local-ipv4" );
    }

    public String getPrivateDnsName()
    {
        return getMetadata( "local-hostname" );
    }


}
