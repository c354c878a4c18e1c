/*
 * Carries the bucket and shared client that BriletixS3 operations use.
 */
package briletix.s3;

import com.amazonaws.services.s3.AmazonS3;

public class S3Context {

    AmazonS3 client;
    String bucket;

}
