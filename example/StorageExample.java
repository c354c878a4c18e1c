/*
 * Runs one storage operation from the command line: the first argument picks put, get, bytes, list
 * or remove, the second is the object path and the third an optional file path. Each case hands
 * the context from getContext and the path to the matching BriletixS3 call, and prints any result
 * to standard output.
 */
import briletix.s3.BriletixS3;
import briletix.s3.S3Context;

import com.amazonaws.services.s3.model.S3ObjectSummary;

import cronapi.Var;

/**
 * Plays the host: runs one block, chosen by the arguments, on the app's storage from getContext.
 */
public class StorageExample {

    public static void main(String[] args) throws Exception {
        // An empty id makes getContext fall back to the app.guid setting, as the test for
        // getContext checks.
        S3Context context = BriletixS3.getContext("");
        // With only the operation given, the path is null.
        String path = args.length > 1 ? args[1] : null;

        switch (args[0]) {
            case "put":
                // Without a file argument the object is read from standard input.
                BriletixS3.put(context, path, Var.valueOf(args.length > 2 ? args[2] : System.in));
                break;
            case "get":
                BriletixS3.get(context, path, Var.valueOf(args.length > 2 ? args[2] : System.out));
                // Flushed so the object's bytes reach standard output before the program exits.
                System.out.flush();
                break;
            case "bytes":
                // The bytes are decoded with the platform's default charset, not a fixed one.
                System.out.println(new String(BriletixS3.getBytes(context, path).getObjectAsByteArray()));
                break;
            case "list":
                // Each entry is cast to S3ObjectSummary, the type the test's list calls also
                // expect.
                for (Object object : BriletixS3.list(context, path).getObjectAsList()) {
                    S3ObjectSummary summary = (S3ObjectSummary) object;
                    System.out.println(summary.getKey() + " " + summary.getSize());
                }
                break;
            case "remove":
                BriletixS3.remove(context, path);
                break;
            default:
                System.err.println("usage: put|get|bytes|list|remove [path] [file]");
        }
    }

}
