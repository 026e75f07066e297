/*
 * Declares the server's REST endpoints as Retrofit methods. OnAppRequester turns this interface
 * into a working service whose calls run synchronously and add the Basic auth header. That service
 * also parses JSON with its Gson instance and routes failures through OnAppHTTPError. Paths are
 * relative to the account's base URL, and each {placeholder} is filled from the matching @Path
 * argument. Reads return model types, while actions return a plain Object, so their response body
 * is parsed but left untyped.
 */
package com.belmerix.onappdroid.requests;

import com.belmerix.onappdroid.models.OnAppDashboardStats;
import com.belmerix.onappdroid.models.OnAppLoadBalancers;
import com.belmerix.onappdroid.models.OnAppProfile;
import com.belmerix.onappdroid.models.OnAppTemplates;
import com.belmerix.onappdroid.models.OnAppTransactions;
import com.belmerix.onappdroid.models.OnAppUserLimits;
import com.belmerix.onappdroid.models.OnAppVMBackupConvert;
import com.belmerix.onappdroid.models.OnAppVMBackups;
import com.belmerix.onappdroid.models.OnAppVMCPUUsages;
import com.belmerix.onappdroid.models.OnAppVMConsole;
import com.belmerix.onappdroid.models.OnAppVMCreate;
import com.belmerix.onappdroid.models.OnAppVMDisks;
import com.belmerix.onappdroid.models.OnAppVMEdit;
import com.belmerix.onappdroid.models.OnAppVMRebuild;
import com.belmerix.onappdroid.models.OnAppVirtualMachines;

import java.util.List;

import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;

public interface OnAppService {
    @GET("/dashboard_statistics.json")
    OnAppDashboardStats getDashboardStatistics();

    @GET("/profile.json")
    OnAppProfile getProfile();

    /**
     * The user id is sent as text, so any string is placed into the path as given.
     */
    @GET("/users/{userID}/limits.json")
    OnAppUserLimits getUserLimits(@Path("userID") String userID);

    @GET("/load_balancing_clusters.json")
    List<OnAppLoadBalancers> getLoadBalancers();

    @GET("/templates.json")
    List<OnAppTemplates> getTemplates();

    /**
     * Requests 100 entries per page and sends no page number, so a single call returns at most
     * that page.
     */
    @GET("/transactions.json?per_page=100")
    List<OnAppTransactions> getTransactions();

    // start LB's

    @POST("/load_balancers/{lbID}/shutdown.json")
    Object shutdownLoadBalancer(@Path("lbID") String lbID);

    /**
     * The load balancer actions share the same shape: a POST with no body to an action path under
     * the balancer id.
     */
    @POST("/load_balancers/{lbID}/reboot.json")
    Object rebootLoadBalancer(@Path("lbID") String lbID);

    @POST("/load_balancers/{lbID}/startup.json")
    Object startupLoadBalancer(@Path("lbID") String lbID);

    // start VM's

    @GET("/virtual_machines.json")
    List<OnAppVirtualMachines> getVirtualMachines();

    /**
     * Backups are listed per virtual machine, but they are deleted, restored and converted by
     * backup id alone, through the /backups paths further down.
     */
    @GET("/virtual_machines/{vmID}/backups.json")
    List<OnAppVMBackups> getVirtualMachineBackups(@Path("vmID") String vmID);

    /**
     * Same fixed page size of 100 as the account-wide transaction list.
     */
    @GET("/virtual_machines/{vmID}/transactions.json?per_page=100")
    List<OnAppTransactions> getVirtualMachineTransactions(@Path("vmID") String vmID);

    @GET("/virtual_machines/{vmID}/cpu_usage.json")
    List<OnAppVMCPUUsages> getVirtualMachineCPUUsage(@Path("vmID") String vmID);

    @GET("/virtual_machines/{vmID}/disks.json")
    List<OnAppVMDisks> getVirtualMachineDisks(@Path("vmID") String vmID);

    /**
     * Returns a single object rather than a list, unlike the other per-machine reads.
     */
    @GET("/virtual_machines/{vmID}/console.json")
    OnAppVMConsole getVirtualMachineConsole(@Path("vmID") String vmID);

    @POST("/virtual_machines/{vmID}/shutdown.json")
    Object shutdownVirtualMachine(@Path("vmID") String vmID);

    @POST("/virtual_machines/{vmID}/reboot.json")
    Object rebootVirtualMachine(@Path("vmID") String vmID);

    @POST("/virtual_machines/{vmID}/startup.json")
    Object startupVirtualMachine(@Path("vmID") String vmID);

    /**
     * The rebuild action posts to build.json. Gson serializes its body with the underscore naming
     * policy.
     */
    @POST("/virtual_machines/{vmID}/build.json")
    Object rebuildVirtualMachine(@Path("vmID") String vmID, @Body OnAppVMRebuild rebuild);

    // start VM backups

    @POST("/virtual_machines/{vmID}/disks/{diskID}/backups.json")
    Object backupDisk(@Path("vmID") String vmID, @Path("diskID") String diskID);

    /**
     * Sent as an HTTP DELETE. Any failure surfaces as one of the OnAppHTTPError exceptions.
     */
    @DELETE("/backups/{backupID}.json")
    Object deleteBackup(@Path("backupID") String backupID);

    @POST("/backups/{backupID}/restore.json")
    Object restoreBackup(@Path("backupID") String backupID);

    /**
     * Unlike restore, conversion needs a body describing the target, which Gson serializes.
     */
    @POST("/backups/{backupID}/convert.json")
    Object convertBackup(@Path("backupID") String backupID, @Body OnAppVMBackupConvert convert);

    // edit/create VM

    @POST("/virtual_machines.json")
    Object createVirtualMachine(@Body OnAppVMCreate create);

    /**
     * Sent as a PUT to the machine's own path, with the edited values in the body.
     */
    @PUT("/virtual_machines/{vmID}.json")
    Object editVirtualMachine(@Path("vmID") String vmID, @Body OnAppVMEdit edit);
}
