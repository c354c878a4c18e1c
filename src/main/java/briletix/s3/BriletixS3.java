/*
 * Exposes S3 storage operations as Cronapi blocks. getContext or configure resolve the bucket,
 * credentials and region, from arguments or system parameters, into an S3Context. get, getBytes,
 * put, remove and list each take that context and act on its bucket through its client. Clients
 * are cached in a static concurrent map, so contexts with the same region, key and secret share
 * one client across calls and threads.
 */
package briletix.s3;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.ListObjectsV2Request;
import com.amazonaws.services.s3.model.ListObjectsV2Result;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectInputStream;

import cronapi.AppConfig;
import cronapi.CronapiMetaData;
import cronapi.ParamMetaData;
import cronapi.Var;
import cronapi.util.Operations;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

@CronapiMetaData(categoryName = "{{briletix.s3.BriletixS3.Description}}", categoryTags = {"s3", "storage"})
public class BriletixS3 {

    // One client for each region, key and secret, shared by their contexts.
    private static final Map<List<String>, AmazonS3> clients = new ConcurrentHashMap<>();

    // Resolves settings in two tiers. If storage.<id>.server is set, its value becomes the bucket,
    // and key, secret and region come from the same id. Otherwise the unprefixed storage.*
    // parameters are used. For example, id "docs" with storage.docs.server unset but
    // storage.server set reads storage.key, storage.secret and storage.region. It throws when
    // neither server parameter is set.
    @CronapiMetaData
    public static S3Context getContext(String id) throws Exception {
        // An empty or null id is replaced by the value of AppConfig.guid(), and that value is then
        // used as the id in the lookups below.
        if (StringUtils.isEmpty(id))
            id = AppConfig.guid();

        Var config = Operations.getSystemParameter(Var.valueOf("storage." + id + ".server"));

        if (!config.isEmptyOrNull()) {
            Var key = Operations.getSystemParameter(Var.valueOf("storage." + id + ".key"));
            Var secret = Operations.getSystemParameter(Var.valueOf("storage." + id + ".secret"));
            Var region = Operations.getSystemParameter(Var.valueOf("storage." + id + ".region"));

            return configure(config.getObjectAsString(), key.getObjectAsString(), secret.getObjectAsString(), region.getObjectAsString());
        }
        else {
            config = Operations.getSystemParameter(Var.valueOf("storage.server"));

            if (!config.isEmptyOrNull()) {
                Var key = Operations.getSystemParameter(Var.valueOf("storage.key"));
                Var secret = Operations.getSystemParameter(Var.valueOf("storage.secret"));
                Var region = Operations.getSystemParameter(Var.valueOf("storage.region"));

                return configure(config.getObjectAsString(), key.getObjectAsString(), secret.getObjectAsString(), region.getObjectAsString());
            }
            else {
                throw new Exception("Storage not configured");
            }
        }
    }

    // Builds a context without contacting S3. A blank region becomes us-east-1. A blank key or
    // secret is looked up separately, first under storage.<bucket>.* and then under storage.*.
    @CronapiMetaData
    public static S3Context configure(@ParamMetaData(blockType = "cloudservices:storage")
                                      String bucket,
                                      String key,
                                      String secret,
                                      String region) {

        if (StringUtils.isBlank(region))
            region = "us-east-1";

        if (StringUtils.isBlank(key)) {
            key = Operations.getSystemParameter(Var.valueOf("storage." + bucket + ".key")).getObjectAsString();
            if (StringUtils.isBlank(key))
                key = Operations.getSystemParameter(Var.valueOf("storage.key")).getObjectAsString();
        }

        if (StringUtils.isBlank(secret)) {
            secret = Operations.getSystemParameter(Var.valueOf("storage." + bucket + ".secret")).getObjectAsString();
            if (StringUtils.isBlank(secret))
                secret = Operations.getSystemParameter(Var.valueOf("storage.secret")).getObjectAsString();
        }

        BasicAWSCredentials credentials = new BasicAWSCredentials(key, secret);
        // The cache key is the region, key and secret, so the credentials captured by the lambda
        // are used only when no client exists yet for that triple.
        AmazonS3 s3client = clients.computeIfAbsent(List.of(region, key, secret), settings -> AmazonS3ClientBuilder.standard()
                .withCredentials(new AWSStaticCredentialsProvider(credentials))
                .withRegion(settings.get(0))
                .build());

        S3Context context = new S3Context();
        context.bucket = bucket;
        context.client = s3client;

        return context;
    }

    // Streams the object into what the Var holds. An OutputStream is written to and left open;
    // anything else is converted to a File, which is created or overwritten. The try block closes
    // the S3 stream even if copying fails.
    @CronapiMetaData
    public static void get(S3Context context, String path, Var file) throws Exception {
        S3Object s3object = context.client.getObject(context.bucket, path);
        try ( S3ObjectInputStream inputStreamS3 = s3object.getObjectContent()) {
            if (file.getObject() instanceof OutputStream) {
                IOUtils.copy(inputStreamS3, (OutputStream) file.getObject());
            }
            else
                FileUtils.copyInputStreamToFile(inputStreamS3, file.getObjectAsFile());

        }
    }

    // Buffers the whole object in memory, so object size is bounded by the heap.
    @CronapiMetaData
    public static Var getBytes(S3Context context, String path) throws Exception {
        S3Object s3object = context.client.getObject(context.bucket, path);
        try ( S3ObjectInputStream inputStreamS3 = s3object.getObjectContent()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            IOUtils.copy(inputStreamS3, bytes);
            return Var.valueOf(bytes.toByteArray());
        }
    }

    // Picks the upload form by what the Var holds. A byte array or an InputStream is sent as a
    // stream with empty metadata; anything else is treated as a File.
    @CronapiMetaData
    public static void put(S3Context context, String path, Var file) throws Exception {
        if (file.getObject() instanceof byte[])
            context.client.putObject(context.bucket, path, new ByteArrayInputStream(file.getObjectAsByteArray()), new ObjectMetadata());
        else if (file.getObject() instanceof InputStream)
            context.client.putObject(context.bucket, path, (InputStream)file.getObject(), new ObjectMetadata());
        else
            context.client.putObject(context.bucket, path, file.getObjectAsFile());
    }

    @CronapiMetaData
    public static void remove(S3Context context, String path) throws Exception {
        context.client.deleteObject(context.bucket, path);
    }

    // Returns the summaries of all objects whose keys start with path, over as many listing calls
    // as S3 needs. With S3's default page size of 1000, a prefix matching 2500 keys takes three
    // calls.
    @CronapiMetaData
    public static Var list(S3Context context, String path) throws Exception {

        // The same request is reused for every page; only its continuation token changes between
        // calls.
        ListObjectsV2Request request = new ListObjectsV2Request()   
            .withBucketName(context.bucket)
            .withPrefix(path);
        ListObjectsV2Result result = context.client.listObjectsV2(request);

        Var list = Var.valueOf(new LinkedList<>());
        list.getObjectAsList().addAll(result.getObjectSummaries());

        // Follow continuation tokens until every page has been collected
        while (StringUtils.isNotEmpty(result.getNextContinuationToken())) 
        {
            request.withContinuationToken(result.getNextContinuationToken());
            result = context.client.listObjectsV2(request);
            list.getObjectAsList().addAll(result.getObjectSummaries());
        }
        
        return list;
    }

}
