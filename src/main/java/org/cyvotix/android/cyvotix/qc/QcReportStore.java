/*
 * Stores QC reports as Gson JSON files, either in a shared directory or in a per-device
 * subdirectory named from the SHA-256 hex of the device ID. Each save writes a timestamped file
 * named type-checkedAt.json and overwrites latest-type.json in the same directory. The read
 * methods load only those latest files. Device-scoped calls require a non-blank ID that equals the
 * report's device_id metadata, on both save and read.
 */
package org.cyvotix.android.cyvotix.qc;

import com.google.gson.Gson;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public final class QcReportStore
{
    private final File directory;
    private final Gson gson;

    public QcReportStore(File directory,Gson gson)
    {
        this.directory=directory;
        this.gson=gson;
    }

    /**
     * Two reports of the same type with the same checkedAt share one timestamped file, so the
     * later one overwrites the earlier. The timestamped file is returned, not the latest one.
     */
    public File save(QcReport report) throws IOException
    {
        ensureDirectory();
        String prefix=fileType(report.getCheckType());
        File timestamped=new File(directory,prefix+"-"+report.getCheckedAt()+".json");
        write(timestamped,report);
        write(latestFile(report.getCheckType()),report);
        return timestamped;
    }

    /**
     * The ID check runs before any directory is created, so a mismatched report leaves nothing on
     * disk.
     */
    public File saveForDevice(String deviceId,QcReport report) throws IOException
    {
        requireDeviceId(deviceId);
        String reportDeviceId=report.getMetadata().get("device_id");
        if(!deviceId.equals(reportDeviceId)){
            throw new IllegalArgumentException("QC report device ID does not match storage key");
        }
        File deviceDirectory=deviceDirectory(deviceId);
        ensureDirectory(deviceDirectory);
        String prefix=fileType(report.getCheckType());
        File timestamped=new File(deviceDirectory,prefix+"-"+report.getCheckedAt()+".json");
        write(timestamped,report);
        write(latestFileForDevice(deviceId,report.getCheckType()),report);
        return timestamped;
    }

    public QcReport readLatest(QcCheckType checkType) throws IOException
    {
        // A missing latest file makes FileReader throw FileNotFoundException, which is an
        // IOException.
        FileReader reader=new FileReader(latestFile(checkType));
        try{
            return gson.fromJson(reader,QcReport.class);
        }finally{
            reader.close();
        }
    }

    public QcReport readLatestForDevice(String deviceId,QcCheckType checkType) throws IOException
    {
        FileReader reader=new FileReader(latestFileForDevice(deviceId,checkType));
        try{
            QcReport report=gson.fromJson(reader,QcReport.class);
            // fromJson returns null for an empty file, which is reported the same way as a report
            // whose device_id differs.
            if(report==null || !deviceId.equals(report.getMetadata().get("device_id"))){
                throw new IOException("Stored QC report belongs to another device");
            }
            return report;
        }finally{
            reader.close();
        }
    }

    public File latestFile(QcCheckType checkType)
    {
        return new File(directory,"latest-"+fileType(checkType)+".json");
    }

    public File latestFileForDevice(String deviceId,QcCheckType checkType)
    {
        requireDeviceId(deviceId);
        return new File(deviceDirectory(deviceId),
            "latest-"+fileType(checkType)+".json");
    }

    private void ensureDirectory() throws IOException
    {
        ensureDirectory(directory);
    }

    /**
     * mkdirs also creates missing parents; an existing regular file at the path is rejected by the
     * second check.
     */
    private void ensureDirectory(File targetDirectory) throws IOException
    {
        if(!targetDirectory.exists() && !targetDirectory.mkdirs()){
            throw new IOException("Unable to create QC report directory: "
                +targetDirectory.getAbsolutePath());
        }
        if(!targetDirectory.isDirectory()){
            throw new IOException("QC report path is not a directory: "
                +targetDirectory.getAbsolutePath());
        }
    }

    private void write(File target,QcReport report) throws IOException
    {
        // FileWriter truncates and rewrites the target using the platform default charset, the
        // same charset FileReader uses on read.
        BufferedWriter writer=new BufferedWriter(new FileWriter(target));
        try{
            gson.toJson(report,writer);
        }finally{
            writer.close();
        }
    }

    /**
     * DEVICE_HEALTH becomes device_health; Locale.ROOT keeps the result independent of the device
     * language.
     */
    private String fileType(QcCheckType checkType)
    {
        return checkType.name().toLowerCase(Locale.ROOT);
    }

    /**
     * Hashing keeps any character in the ID out of the path and gives a fixed 64-character name.
     */
    private File deviceDirectory(String deviceId)
    {
        return new File(directory,"device-"+sha256(deviceId));
    }

    private void requireDeviceId(String deviceId)
    {
        // Blank means empty after trimming, so an ID made only of spaces is rejected.
        if(deviceId==null || deviceId.trim().isEmpty()){
            throw new IllegalArgumentException("Device ID is required for device-scoped QC storage");
        }
    }

    /**
     * Each byte is masked to 0–255 and printed as two lowercase hex digits, so the 32-byte digest
     * becomes 64 characters.
     */
    private String sha256(String value)
    {
        try{
            MessageDigest digest=MessageDigest.getInstance("SHA-256");
            byte[] hash=digest.digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder=new StringBuilder();
            for(byte item:hash){
                builder.append(String.format("%02x",item&0xff));
            }
            return builder.toString();
        }catch(NoSuchAlgorithmException exception){
            throw new IllegalStateException("SHA-256 is unavailable",exception);
        }
    }
}
