/*
 * Describes one private-file operation against the cloud file service and routes it to the task
 * that performs it. Each constructor fills only the fields its command type needs and then calls
 * validateArgs, so a malformed request fails when it is built rather than when it is sent.
 * getMethodName builds the URL under the cloud base from those fields, getEndpoint supplies a JSON
 * body only for batch delete, and getTimeoutDefault picks a fixed integer per type. execute2 hands
 * this request to a type-specific task. parseResponse keeps the response as result only when
 * Validator.validate reports no error.
 */
package unnamed;

import android.net.Uri;
import android.text.TextUtils;

import com.teltavo.LASConfig;
import com.teltavo.LASPrivateFile;
import com.teltavo.callback.LASCallback;
import com.teltavo.callback.ProgressCallback;
import com.teltavo.exception.LASException;
import com.teltavo.exception.LASExceptionHandler;
import com.teltavo.utils.LASUtils;
import com.teltavo.utils.Validator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request used to deal with files.
 */
public class FileRequest extends AbstractCommand {

    /**
     * Target of the single-file commands (upload, download, create folder, find, delete, share).
     * It stays null for move, copy, batch delete and statistics.
     */
    private LASPrivateFile file;
    private ProgressCallback progress;
    private String localPath;
    /**
     * Passed unchanged to FileUploadTask. Only the upload constructor sets it, so it is 0 for
     * every other type.
     */
    private int flags;

    /**
     * src and target are used only by move and copy, and validateArgs requires both to carry a
     * remote path.
     */
    private LASPrivateFile src;
    private LASPrivateFile target;

    /**
     * Batch-delete list. validateArgs replaces it with a new list that holds only the entries not
     * yet marked deleted.
     */
    private List<LASPrivateFile> files;

    /**
     * Sent as the list query parameter for find. getMethodName resets it to false when the file is
     * not a directory.
     */
    private boolean list;
    /**
     * Written into the upload, move and copy URLs as the literal "true" or "false".
     */
    private boolean overwrite;

    /**
     * Constructor for uploading a private file.
     *
     * @param type     Type of this request
     * @param file     LASPrivateFile to upload
     * @param flags    Flags for file operation
     * @param overwrite True to overwrite the file of the same name
     * @param progress ProgressCallback for uploading progress
     */
    public FileRequest(CommandType type, LASPrivateFile file, int flags, boolean overwrite, ProgressCallback progress) {
        super(type);
        this.file = file;
        this.flags = flags;
        this.progress = progress;
        this.overwrite = overwrite;
        validateArgs();
    }

    /**
     * Constructor for downloading a private file.
     *
     * @param type       Type of this request
     * @param file       LASPrivateFile to download
     * @param targetPath Where to download
     * @param progress   ProgressCallback for downloading progress
     */
    public FileRequest(CommandType type, LASPrivateFile file, String targetPath, ProgressCallback progress) {
        super(type);
        this.file = file;
        this.progress = progress;
        this.localPath = targetPath;
        validateArgs();
    }

    /**
     * Constructor for requests on a single private file.
     *
     * @param type Type of this request
     * @param file LASPrivateFile to act on
     */
    public FileRequest(CommandType type, LASPrivateFile file) {
        super(type);
        this.file = file;
        validateArgs();
    }

    /**
     * Constructor for get cloud file metadata request.
     *
     * @param type     Type of this request
     * @param file     LASPrivateFile to look up
     * @param list     Value sent as the list parameter
     */
    public FileRequest(CommandType type, LASPrivateFile file, boolean list) {
        super(type);
        this.file = file;
        this.list = list;
        validateArgs();
    }

    /**
     * Constructor for move, copy file request.
     *
     * @param type      Type of this request
     * @param src       Source of file
     * @param target    Destination of file
     * @param overwrite True to overwrite the file of the same name
     */
    public FileRequest(CommandType type, LASPrivateFile src, LASPrivateFile target, boolean overwrite) {
        super(type);
        this.src = src;
        this.target = target;
        this.overwrite = overwrite;
        validateArgs();
    }

    /**
     * Constructor for batch delete request.
     *
     * @param type  Type of this request
     * @param files Files waiting to be deleted
     */
    public FileRequest(CommandType type, List<LASPrivateFile> files) {
        super(type);
        this.files = files;
        validateArgs();
    }

    /**
     * Constructor for storage statistics request.
     */
    public FileRequest() {
        // Statistics needs no file, so validateArgs checks nothing for this type.
        super(CommandType.STATISTICS);
        validateArgs();
    }


    @Override
    String getApiKey() {
        // Base URL of the cloud service. getMethodName appends "privateFiles/" and the operation
        // path to it.
        return LASConfig.getCloudUrl();
    }

    @Override
    String getMethodName() {
        String methodName = getApiKey();

        methodName += "privateFiles/";

        // Upload, download and delete share the fileop path built from the absolute remote path.
        // Only upload appends locale and overwrite.
        if (isUpload()) {
            // Uri.encode escapes the whole path, slashes included, so it travels as one encoded
            // segment. For example, a/b c becomes a%2Fb%20c.
            final String absoluteRemoteUrl = Uri.encode(file.getAbsoluteRemotePath());
            final String locale = file.getEncoding();
            final String overwrite = this.overwrite ? "true" : "false";
            methodName += "fileop/" + absoluteRemoteUrl + "?locale=" + locale + "&overwrite=" + overwrite;
        } else if (isDownload()) {
            methodName += "fileop/" + Uri.encode(file.getAbsoluteRemotePath());
        } else if (isCreateFolder()) {
            final String locale = file.getEncoding();
            // Folder creation uses the relative remote path, whereas the fileop operations use the
            // absolute one.
            methodName += "createFolder/" + Uri.encode(file.getRelativeRemotePath()) + "?locale=" + locale;
        } else if (isFindFiles()) {
            // Listing applies only to a directory, so for any other type the field itself is set
            // to false. The change persists for later calls on this request.
            if (file.getType() != LASPrivateFile.TYPE_DIRECTORY) {
                list = false;
            }
            final String locale = file.getEncoding();
            // An empty remote path queries the bare metaData endpoint with no path segment.
            if (TextUtils.isEmpty(file.getRemotePath())) {
                methodName += "metaData?locale=" + locale + "&list=" + list;
            } else {
                final String absoluteRemoteUrl = Uri.encode(file.getAbsoluteRemotePath());
                methodName += "metaData/" + absoluteRemoteUrl + "?locale=" + locale + "&list=" + list;
            }
        } else if (isDelete()) {
            methodName += "fileop/" + Uri.encode(file.getAbsoluteRemotePath());
        } else if (isMove()) {
            final String locale = src.getEncoding();
            final String overwrite = this.overwrite ? "true" : "false";
            // Move and copy take the locale from src only, and pass both relative paths as encoded
            // query parameters.
            methodName += "move?locale=" + locale + "&overwrite=" + overwrite +
                    "&from_path=" + Uri.encode(src.getRelativeRemotePath()) + "&to_path=" + Uri.encode(target.getRelativeRemotePath());
        } else if (isCopy()) {
            final String locale = src.getEncoding();
            final String overwrite = this.overwrite ? "true" : "false";
            methodName += "copy?locale=" + locale + "&overwrite=" + overwrite +
                    "&from_path=" + Uri.encode(src.getRelativeRemotePath()) + "&to_path=" + Uri.encode(target.getRelativeRemotePath());
        } else if (isShare()) {
            methodName += "share/" + Uri.encode(file.getAbsoluteRemotePath());
        } else if (isBatchDelete()) {
            // Batch delete carries its paths in the body from getEndpoint, not in the URL.
            methodName += "batchdel";
        } else if (isStatistics()) {
            methodName += "statistics";
        }

        return methodName;
    }

    @Override
    int getTimeoutDefault() {
        // Each type maps to a fixed integer. Download, find files and any unmatched type fall
        // through to 0.
        if (isUpload()) {
            return 2;
        }

        if (isCreateFolder() || isMove() || isShare() || isCopy() || isBatchDelete() || isStatistics()) {
            return 1;
        }

        if (isDelete()) {
            return 3;
        }
        return 0;
    }

    /**
     * Only the branch matching the command type runs. Download and statistics have no branch and
     * pass without checks.
     */
    void validateArgs() {
        if (isDelete()) {
            Validator.assertNotNull(file, "file");
            Validator.assertNotNull(file.getRemotePath(), "remotePath");
        } else if (isUpload()) {
            Validator.assertNotNull(file, "file");
            Validator.assertNotNull(file.getLocalPath(), "localPath");
            Validator.assertNotNull(file.getRemotePath(), "remotePath");
        } else if (isCreateFolder()) {
            Validator.assertNotNull(file, "file");
            Validator.assertNotNull(file.getRemotePath(), "remotePath");
            // Asserting that the non-directory test is false means create folder requires
            // TYPE_DIRECTORY.
            Validator.assertFalse(file.getType() != LASPrivateFile.TYPE_DIRECTORY, "Argument is not a directory.");
        } else if (isFindFiles()) {
            Validator.assertNotNull(file, "file");
        } else if (isMove() || isCopy()) {
            Validator.assertNotNull(src, "src");
            Validator.assertNotNull(src.getRemotePath(), "remotePath");
            Validator.assertNotNull(target, "target");
            Validator.assertNotNull(target.getRemotePath(), "remotePath");
        } else if (isShare()) {
            Validator.assertNotNull(file, "file");
            Validator.assertNotNull(file.getRemotePath(), "remotePath");
        } else if (isBatchDelete()) {
            Validator.assertNotNull(files, "Files");
            // Entries already marked deleted are dropped before the size check, so the limit
            // counts only live entries. For example, 60 files with 15 deleted leave 45, which
            // passes.
            List<LASPrivateFile> notDeletedFiles = new ArrayList<>();
            for(LASPrivateFile privateFile : files) {
                if (!privateFile.isDeleted()) {
                    notDeletedFiles.add(privateFile);
                }
            }
            files = notDeletedFiles;
            checkBatchSize();
        }
    }

    /**
     * Allows at most 50 files, and 51 or more throws batchOverflow. An empty list passes.
     */
    private void checkBatchSize() {
        Validator.assertNotNull(files, "Files");
        if (files.size() > 50) {
            throw LASExceptionHandler.batchOverflow();
        }
    }

    @Override
    String getEndpoint() {
        // Only batch delete has a body, {"paths": [...]}, holding relative remote paths in list
        // order. Every other type returns null.
        JSONObject json = new JSONObject();
        if (isBatchDelete()) {
            JSONArray array = new JSONArray();
            try {
                for (LASPrivateFile file : files) {
                    array.put(file.getRelativeRemotePath());
                }
                json.put("paths", array);
            } catch (JSONException e) {
                throw LASExceptionHandler.encodeJsonError("paths", e);
            }
            return LASUtils.getString(json);
        }
        return null;
    }

    @Override
    public void parseResponse(JSONObject response) throws LASException {
        // On a validation error, result is not assigned and keeps whatever value it had before.
        error = Validator.validate(response);
        if (error == null) {
            this.result = response;
        }
        logResponse(result, error);
    }

    @Override
    public void execute2(LASCallback callback) {
        if (isUpload()) {
            // Uploading a file that is not dirty sends nothing and reports completion at once
            // through internalDone with null arguments. A null callback is tolerated.
            if (!file.isDirty()) {
                if (callback != null) {
                    callback.internalDone(null, null);
                }
                return;
            }
            new FileUploadTask(file, flags, this, callback, progress).execute();
        } else if (isDownload()) {
            new PrivateFileDownloadTask(this, file, localPath, callback, progress).execute();
        } else if (isCreateFolder()) {
            new PrivateFileUpdateOperation(file, this, callback).execute();
        } else if (isFindFiles()) {
            new FileMetadataTask(file, this, callback).execute();
        } else if (isDelete()) {
            new PrivateFileUpdateTask(file, this, callback).execute();
        } else if (isMove()) {
            // Move and copy both run through PrivateFileTransferOperation with the same arguments.
            // What differs is this request's type and its move or copy URL.
            new PrivateFileTransferOperation(src, target, this, callback).execute();
        } else if (isCopy()) {
            new PrivateFileTransferOperation(src, target, this, callback).execute();
        } else if (isShare()) {
            new FileShareTask(file, this, callback).execute();
        } else if (isBatchDelete()) {
            new PrivateFileBatchDelete(files, this, callback).execute();
        } else if (isStatistics()) {
            new StatisticsTask(this, callback).execute();
        }
    }
}
