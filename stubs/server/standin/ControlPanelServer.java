/*
 * A plain stand-in for an OnApp control panel, for the tests and the launch command.
 *
 * A real control panel commands hypervisors, so none can be had here. This one answers, on
 * loopback, every request the app's OnAppService makes, in the JSON shapes the app's models read
 * (snake_case keys, dates like 2026-12-01T10:00:00+0000, lists as arrays of one-key wrappers such
 * as [{"virtual_machine":{...}}]). Its state lives in memory and changes with the requests: one
 * user with roles and limits, templates, VMs with disks, IP addresses and backups, load-balancing
 * clusters, and a transaction log that each action adds to. Every action completes at once.
 */
package standin;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

/**
 * Serves a JSON API over HTTP on loopback, with all of its data held in memory. The constructor
 * seeds templates, three virtual machines, two load-balancing clusters, backups and a transaction
 * history, stamped on a backdated clock. start binds an HttpServer whose single context passes
 * every request to handle. handle checks Basic authentication, strips ".json", parses POST and PUT
 * bodies and, holding the instance lock, calls route, which picks a read or action method from the
 * method and the path segments. Actions check limits, change the lists, recompute totals and
 * append a transaction; a Failure becomes an error status, and Gson writes the result.
 */
public class ControlPanelServer {
    public static final int DEFAULT_PORT = 8089;
    public static final String USERNAME = "admin";
    public static final String PASSWORD = "secret";
    /**
     * Only this user id is answered on users/{id}/limits, and it is the default userId of every
     * VM, cluster and transaction record.
     */
    public static final int USER_ID = 1;

    /** Per-VM limits of the user (users/{id}/limits.json); create and edit are held to them. */
    public static final int LIMIT_MEMORY = 8192, LIMIT_CPUS = 8, LIMIT_CPU_SHARES = 100,
            LIMIT_PRIMARY_DISK = 200, LIMIT_SWAP_DISK = 16;
    /** What the user's plan holds in all, the totals of the dashboard statistics. */
    static final int PLAN_CORES = 16, PLAN_MEMORY_MB = 32768, PLAN_STORAGE_GB = 500;

    /** Permissions of the user's one role: every identifier the app's screens ask for. */
    static final String[] PERMISSIONS = {
        "virtual_machines", "virtual_machines.read", "virtual_machines.create", "virtual_machines.update",
        "virtual_machines.power", "virtual_machines.console", "transactions", "transactions.list",
        "load_balancing_clusters", "load_balancing_clusters.read", "disks", "disks.read", "backups",
        "backups.read", "backups.create", "backups.convert", "backups.delete", "templates", "templates.read",
        "virtual_machine_snapshots", "virtual_machine_snapshots.create.own"
    };

    /**
     * One charset for reading request bodies, decoding Basic credentials and encoding responses.
     */
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final Gson GSON = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .disableHtmlEscaping()
            .registerTypeAdapter(Date.class, (JsonSerializer<Date>) (d, t, c) -> new JsonPrimitive(formatDate(d)))
            .create();

    private final int port;
    private HttpServer http;
    /**
     * Volatile because setPassword may run on a test thread while handler threads read the value
     * in authorised without taking the lock.
     */
    private volatile String password = PASSWORD;

    // ---- state ---------------------------------------------------------------------------------
    private final Date started = new Date();
    /**
     * These lists and the id counters below are touched only by seed in the constructor and by
     * route, which runs under synchronized(this).
     */
    private final List<Template> templates = new ArrayList<>();
    private final List<Vm> vms = new ArrayList<>();
    private final List<Cluster> clusters = new ArrayList<>();
    private final List<Backup> backups = new ArrayList<>();
    private final List<Transaction> transactions = new ArrayList<>();
    /**
     * Counters start at 1 and only grow, so an id is never handed out twice, even after its backup
     * is deleted.
     */
    private int nextVmId = 1, nextDiskId = 1, nextIpId = 1, nextBackupId = 1, nextTransactionId = 1;

    public ControlPanelServer() { this(DEFAULT_PORT); }

    /**
     * seed runs here, so the whole data set exists before start is called.
     */
    public ControlPanelServer(int port) {
        this.port = port;
        seed();
    }

    public static void main(String[] args) throws Exception {
        // The first argument, if given, is the port; a non-numeric argument throws
        // NumberFormatException before anything is bound.
        ControlPanelServer server = new ControlPanelServer(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        server.start();
        System.out.println("Stand-in control panel on http://127.0.0.1:" + server.getPort()
                + " (user " + USERNAME + ", password " + PASSWORD + ")");
        // Joining its own thread never returns, so main stays blocked until the process is killed.
        Thread.currentThread().join();
    }

    public synchronized void start() throws IOException {
        // A second call while running does nothing.
        if (http != null) return;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // The root context matches every path, so route alone decides what exists.
        http.createContext("/", this::handle);
        http.start();
    }

    /** Not synchronized: stopping waits for a request in hand, which needs the lock. */
    public void stop() {
        HttpServer running;
        // The reference is cleared under the lock, so a later start creates a fresh server;
        // stop(0) runs after the lock is released.
        synchronized (this) { running = http; http = null; }
        if (running != null) running.stop(0);
    }

    public int getPort() { return port; }

    /** Changes the user's password, so that a stored login stops working (an expired login). */
    public void setPassword(String password) { this.password = password; }

    // ---- model records (field names become snake_case keys) -----------------------------------
    static class Template {
        /**
         * Fields with initialisers are written into every template's JSON with those values.
         */
        int id; String label; int minMemorySize, minDiskSize; String operatingSystem, operatingSystemDistro,
                version = "1.0", virtualization = "xen,kvm"; boolean allowResizeWithoutReboot = true; Date createdAt;
    }

    static class Ip {
        int id; String address, gateway, netmask = "255.255.255.0", networkAddress, broadcast; boolean free; Date createdAt;
    }

    static class Disk {
        int id; String identifier, label, fileSystem; int diskSize, virtualMachineId;
        boolean primary, isSwap, built = true, locked, hasAutobackups; Date createdAt;
    }

    static class Vm {
        int id, userId = USER_ID, templateId, memory, cpus, cpuShares, totalDiskSize;
        String identifier, label, hostname, templateLabel, operatingSystem, operatingSystemDistro,
                initialRootPassword, remoteAccessPassword, localRemoteAccessIpAddress = "127.0.0.1",
                localRemoteAccessPort, monthlyBandwidthUsed = "0";
        boolean booted, built, locked; Date createdAt, updatedAt;
        /**
         * Holds the {"ip_address":{...}} wrappers themselves, because the VM JSON must carry its
         * addresses as an array of one-key objects.
         */
        List<Object> ipAddresses = new ArrayList<>();
        /**
         * Transient, so disks stay out of the VM JSON and are served only by the disks route;
         * loadBalancer is hidden the same way.
         */
        transient List<Disk> disks = new ArrayList<>();
        transient boolean loadBalancer;
    }

    static class Cluster {
        int id, port = 80, loadBalancerId, userId = USER_ID; String name, clusterType, configType = "manual";
        /**
         * The balancer VM is written nested in the cluster JSON, again without its transient
         * fields.
         */
        Date createdAt; Vm loadBalancer;
    }

    static class Backup {
        /**
         * backupSize is in kilobytes (see addBackup).
         */
        int id, diskId, targetId, virtualMachineId, templateId, minDiskSize, minMemorySize; long backupSize;
        String identifier, backupType = "normal", targetType = "Disk", operatingSystem;
        boolean built = true; Date createdAt, updatedAt, builtAt;
    }

    static class Transaction {
        int id, parentId, userId = USER_ID, priority = 5; String action, status, parentType, identifier, logOutput;
        Date createdAt, updatedAt, startedAt;
    }

    static class Failure extends RuntimeException {
        private static final long serialVersionUID = 1L;
        /**
         * code is the HTTP status sent; an empty errors list yields a bare {} body, as for 401.
         */
        final int code; final List<String> errors;
        /**
         * The message is the first error, or the status as text when there are none.
         */
        Failure(int code, String... errors) { super(errors.length > 0 ? errors[0] : "" + code); this.code = code; this.errors = Arrays.asList(errors); }
    }

    // ---- seed ----------------------------------------------------------------------------------
    /** The clock of the seeded history, whose steps are 90 minutes apart and end before the start. */
    private long seedClock;

    private Date now() {
        // A positive seedClock means seeding is under way; once seed sets it to 0, every stamp is
        // the wall clock.
        return seedClock > 0 ? new Date(seedClock) : new Date();
    }

    private Date tick() {
        // Each tick during seeding moves the clock 5,400,000 ms, which is 90 minutes; after
        // seeding tick is just now().
        if (seedClock > 0) seedClock += 5400000L;
        return now();
    }

    private void seed() {
        // Starts 24 steps (36 hours) before start-up. Seeding takes 17 ticks (five newVm, ten log,
        // two addBackup), so the last seeded stamp lands 7 steps, or 10.5 hours, before start-up.
        seedClock = started.getTime() - 24 * 5400000L;
        template(1, "Ubuntu 24.04 x64", 512, 5, "linux", "ubuntu");
        template(2, "Debian 12 x64", 256, 5, "linux", "debian");
        template(3, "CentOS 7 x64", 512, 10, "linux", "rhel");
        template(4, "Windows Server 2022 Standard", 2048, 30, "windows", "windows");

        // Arguments after the hostname: template id, memory MB, CPUs, CPU shares, primary disk GB,
        // swap GB, whether to assign an IP, whether it is a balancer. web gets a 20 GB primary and
        // a 2 GB swap disk, 22 GB in all.
        Vm web = newVm("web-01", "web01.example.com", 1, 2048, 2, 50, 20, 2, true, false);
        web.booted = true;
        Vm db = newVm("db-01", "db01.example.com", 2, 4096, 4, 100, 60, 4, true, false);
        db.booted = true;
        // The Windows template gets no swap disk even when swap is asked for; here it is 0 anyway.
        Vm win = newVm("win-build", "winbuild.example.com", 4, 4096, 2, 30, 40, 0, true, false);
        for (Vm vm : Arrays.asList(web, db, win)) {
            // Recomputed because booted was set after newVm ran its own totals; web's bandwidth
            // becomes 2048 / 4 + 2 * 100 = 712.
            totals(vm);
            vms.add(vm);
            log(vm, "build_virtual_machine", "complete", "Virtual machine built from template " + vm.templateLabel);
        }
        log(web, "startup_virtual_machine", "complete", "Virtual machine booted");
        log(db, "startup_virtual_machine", "complete", "Virtual machine booted");
        // disks.get(0) is the primary disk, because newVm always adds the primary first.
        addBackup(web, web.disks.get(0));
        log(web, "take_backup", "complete", "Backup of disk " + web.disks.get(0).identifier + " taken");
        addBackup(db, db.disks.get(0));
        log(db, "take_backup", "complete", "Backup of disk " + db.disks.get(0).identifier + " taken");
        log(win, "resize_virtual_machine", "failed", "Not enough free memory on the hypervisor; nothing was changed");

        cluster(1, "Web frontends", "cluster", true);
        cluster(2, "API autoscale", "autoscale", false);
        // From here on, stamps use the real time of each request.
        seedClock = 0;
    }

    private void template(int id, String label, int mem, int disk, String os, String distro) {
        Template t = new Template();
        t.id = id; t.label = label; t.minMemorySize = mem; t.minDiskSize = disk;
        t.operatingSystem = os; t.operatingSystemDistro = distro; t.createdAt = started;
        templates.add(t);
    }

    private void cluster(int id, String name, String type, boolean booted) {
        // The label is a slug of the name: "Web frontends" gives "lb-web-frontends". Each balancer
        // has 512 MB, 1 CPU, 10 shares, a 5 GB disk, no swap and an IP address.
        Vm lb = newVm("lb-" + name.toLowerCase(Locale.US).replaceAll("[^a-z]+", "-"), "lb" + id + ".example.com",
                2, 512, 1, 10, 5, 0, true, true);
        lb.loadBalancer = true;
        lb.booted = booted;
        // Recomputed after booted is set, so a stopped balancer reports bandwidth "0".
        totals(lb);
        Cluster c = new Cluster();
        c.id = id; c.name = name; c.clusterType = type; c.createdAt = started; c.loadBalancer = lb; c.loadBalancerId = lb.id;
        // Balancers are kept only through their clusters and never enter vms; balancers() and
        // machines() reach them from here.
        clusters.add(c);
        log(lb, "build_load_balancer", "complete", "Load balancer of cluster " + name + " built");
    }

    private Vm newVm(String label, String hostname, int templateId, int memory, int cpus, int shares,
                     int disk, int swap, boolean ip, boolean balancer) {
        Template t = template(templateId);
        Vm vm = new Vm();
        vm.id = nextVmId++;
        // The identifier and both passwords below come from token seeded with the id, so they are
        // the same on every run.
        vm.identifier = token(vm.id * 31L, 14);
        vm.label = label; vm.hostname = hostname; vm.memory = memory; vm.cpus = cpus; vm.cpuShares = shares;
        vm.initialRootPassword = token(vm.id * 97L, 12);
        vm.remoteAccessPassword = token(vm.id * 53L, 8);
        // The console port is 5900 plus the id, 5901 for the first machine.
        vm.localRemoteAccessPort = String.valueOf(5900 + vm.id);
        vm.createdAt = vm.updatedAt = tick();
        vm.built = true;
        vm.loadBalancer = balancer;
        // Must run before newDisk, which reads vm.operatingSystem to choose ntfs for Windows.
        applyTemplate(vm, t);
        vm.disks.add(newDisk(vm, disk, true, false));
        if (swap > 0 && !"windows".equals(t.operatingSystem)) vm.disks.add(newDisk(vm, swap, false, true));
        if (ip) {
            Ip a = new Ip();
            a.id = nextIpId++;
            // Balancers take addresses from a separate network.
            String net = balancer ? "198.51.100." : "192.0.2.";
            // The host part is 9 plus the IP id, and IP ids are shared by both networks: web gets
            // .10, db .11, win-build .12 and the first balancer 198.51.100.13.
            a.address = net + (9 + a.id); a.gateway = net + "1"; a.networkAddress = net + "0"; a.broadcast = net + "255";
            a.createdAt = vm.createdAt;
            vm.ipAddresses.add(wrap("ip_address", a));
        }
        totals(vm);
        return vm;
    }

    private Disk newDisk(Vm vm, int size, boolean primary, boolean swap) {
        Disk d = new Disk();
        // The disk identifier is seeded from the disk id, so it is stable across runs and distinct
        // from VM identifiers.
        d.id = nextDiskId++; d.identifier = token(1000L + d.id * 17L, 14); d.diskSize = size;
        d.virtualMachineId = vm.id; d.primary = primary; d.isSwap = swap; d.createdAt = now();
        d.fileSystem = swap ? "swap" : "windows".equals(vm.operatingSystem) ? "ntfs" : "ext4";
        d.label = (primary ? "Primary" : swap ? "Swap" : "Additional") + " disk of " + vm.label;
        return d;
    }

    private static void applyTemplate(Vm vm, Template t) {
        vm.templateId = t.id; vm.templateLabel = t.label;
        vm.operatingSystem = t.operatingSystem; vm.operatingSystemDistro = t.operatingSystemDistro;
    }

    /**
     * Call after any change to disks, memory, CPUs or booted, since the disk total and bandwidth
     * are stored, not computed on read.
     */
    private void totals(Vm vm) {
        int sum = 0;
        for (Disk d : vm.disks) sum += d.diskSize;
        vm.totalDiskSize = sum;
        // Booted machines show memory / 4 + CPUs * 100, which is 4096 / 4 + 4 * 100 = 1424 for db;
        // stopped ones show "0".
        vm.monthlyBandwidthUsed = String.valueOf(vm.booted ? vm.memory / 4 + vm.cpus * 100 : 0);
        vm.updatedAt = now();
    }

    private Backup addBackup(Vm vm, Disk disk) {
        Backup b = new Backup();
        b.id = nextBackupId++; b.identifier = token(5000L + b.id * 13L, 14);
        b.diskId = disk.id; b.targetId = disk.id; b.virtualMachineId = vm.id; b.templateId = vm.templateId;
        // template(vm.templateId) is never null here, because every templateId comes from an
        // existing template.
        b.operatingSystem = vm.operatingSystem; b.minDiskSize = disk.diskSize; b.minMemorySize = template(vm.templateId).minMemorySize;
        // Worked: a 20 GB disk and backup id 1 give 20 * 1048576 * 3 / 10 + 2048 = 6,293,504 KB.
        // The 1024L keeps the arithmetic in long.
        b.backupSize = disk.diskSize * 1024L * 1024L * 3 / 10 + b.id * 2048L;   // in KB: about 30% of the disk
        b.createdAt = b.updatedAt = b.builtAt = tick();
        backups.add(b);
        return b;
    }

    private Transaction log(Vm vm, String action, String status, String output) {
        Transaction t = new Transaction();
        t.id = nextTransactionId++;
        t.action = action; t.status = status;
        // page matches transactions on this type as well as parentId, so balancer entries are told
        // apart from machine entries.
        t.parentType = vm.loadBalancer ? "LoadBalancer" : "VirtualMachine"; t.parentId = vm.id;
        t.identifier = vm.identifier;
        t.createdAt = t.updatedAt = t.startedAt = tick();
        // The output runs over three lines: start line with timestamp, label and identifier, then
        // the detail, then the status.
        t.logOutput = String.format("[%s] Running: %s for %s (%s)\n%s\nFinished: %s",
                formatDate(t.createdAt), action, vm.label, vm.identifier, output, status);
        transactions.add(t);
        return t;
    }

    // ---- HTTP ----------------------------------------------------------------------------------
    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        Object body;
        try {
            if (!authorised(ex.getRequestHeaders().getFirst("Authorization"))) {
                // The challenge header is added before the throw, so the 401 response carries it.
                ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"Control Panel\"");
                throw new Failure(401);
            }
            // Removes a trailing ".json": "/virtual_machines/abc/disks.json" splits to "",
            // "virtual_machines", "abc", "disks".
            String path = ex.getRequestURI().getPath().replaceAll("\\.json$", "");
            JsonObject json = null;
            String method = ex.getRequestMethod().toUpperCase(Locale.US);
            // Only POST and PUT bodies are read. Malformed JSON throws JsonParseException (422);
            // valid JSON that is not an object becomes an empty object, so obj later answers 422
            // for the missing key.
            if (method.equals("POST") || method.equals("PUT")) {
                JsonElement e = new JsonParser().parse(new InputStreamReader(ex.getRequestBody(), UTF8));
                json = e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
            }
            // Body parsing stays outside the lock; routing, and with it every read and change of
            // state, is serialised.
            synchronized (this) {
                body = route(method, path.split("/"), query(ex.getRequestURI().getRawQuery()), json);
            }
        } catch (Failure f) {
            code = f.code;
            body = f.errors.isEmpty() ? new JsonObject() : Collections.singletonMap("errors", f.errors);
        } catch (JsonParseException e) {
            code = 422;
            body = Collections.singletonMap("errors", Collections.singletonList("The request body is not JSON"));
        } catch (RuntimeException e) {
            e.printStackTrace();
            code = 500;
            // Any other runtime error becomes 500 with its text in the errors array, after its
            // stack trace is printed.
            body = Collections.singletonMap("errors", Collections.singletonList("Internal error: " + e));
        }
        byte[] bytes = GSON.toJson(body).getBytes(UTF8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        // The length is the exact byte count, so the response is sent with a fixed length, not
        // chunked.
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private boolean authorised(String header) {
        if (header == null || !header.startsWith("Basic ")) return false;
        try {
            // Strips "Basic " and decodes the rest; the pair must be exactly "user:password"
            // against the current password.
            String pair = new String(java.util.Base64.getDecoder().decode(header.substring(6).trim()), UTF8);
            return pair.equals(USERNAME + ":" + password);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * No URL decoding is done. Pairs without '=' or with an empty name are dropped, and a repeated
     * key keeps its last value: "page=2&per_page=10&page=3" gives page 3.
     */
    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(kv.substring(0, i), kv.substring(i + 1));
        }
        return q;
    }

    /** p is the path split on "/" without ".json": p[0] is always "". */
    private Object route(String m, String[] p, Map<String, String> q, JsonObject body) {
        // r is the first path segment and n the segment count including the leading "", so
        // "/profile" has n == 2.
        String r = p.length > 1 ? p[1] : "";
        int n = p.length;
        boolean get = m.equals("GET"), post = m.equals("POST");
        if (get && n == 2 && r.equals("dashboard_statistics")) return dashboard();
        if (get && n == 2 && r.equals("profile")) return wrap("user", profile());
        if (get && n == 4 && r.equals("users") && p[3].equals("limits")) {
            // Only USER_ID exists; any other id is 404.
            if (!p[2].equals(String.valueOf(USER_ID))) throw new Failure(404, "User not found");
            return wrap("limits", limits());
        }
        if (get && n == 2 && r.equals("templates")) return wrapAll("image_template", templates);
        if (get && n == 2 && r.equals("load_balancing_clusters")) return wrapAll("load_balancing_cluster", clusters);
        if (get && n == 2 && r.equals("transactions")) return page(transactions, q, null);
        // POST /load_balancers/{id}/{action} powers a cluster's balancer, found by identifier or
        // numeric id.
        if (post && n == 4 && r.equals("load_balancers")) return wrap("load_balancer", power(find(balancers(), p[2], "Load balancer"), p[3]));
        if (r.equals("virtual_machines")) {
            if (n == 2 && get) return wrapAll("virtual_machine", vms);
            if (n == 2 && post) return wrap("virtual_machine", create(obj(body, "virtual_machine")));
            // An unknown VM fails here with 404 before the method or suffix is looked at.
            Vm vm = n > 2 ? find(vms, p[2], "Virtual machine") : null;
            if (n == 3 && m.equals("PUT")) return wrap("virtual_machine", edit(vm, obj(body, "virtual_machine")));
            // An unlisted suffix breaks out of the switch and falls through to the checks below,
            // ending at the final 404.
            if (n == 4 && get) switch (p[3]) {
                case "backups": return wrapAll("backup", backupsOf(vm));
                case "transactions": return page(transactions, q, vm);
                case "disks": return wrapAll("disk", vm.disks);
                case "cpu_usage": return cpuUsage(vm);
                case "console": return wrap("remote_access_session", console(vm));
                default: break;
            }
            if (n == 4 && post && p[3].equals("build")) return wrap("virtual_machine", rebuild(vm, obj(body, "virtual_machine")));
            // Every other POST suffix is taken as a power action, which is why build is matched
            // first; power answers 404 for names it does not know.
            if (n == 4 && post) return wrap("virtual_machine", power(vm, p[3]));
            // Backs up one disk: POST /virtual_machines/{vm}/disks/{disk}/backups.
            if (n == 6 && post && p[3].equals("disks") && p[5].equals("backups")) return wrap("backup", backupDisk(vm, p[4]));
        }
        if (r.equals("backups") && n >= 3) {
            // An unknown backup is a 404 whatever the method or suffix.
            Backup b = backup(p[2]);
            if (n == 3 && m.equals("DELETE")) return wrap("backup", deleteBackup(b));
            if (n == 4 && post && p[3].equals("restore")) return wrap("backup", restore(b));
            if (n == 4 && post && p[3].equals("convert")) return wrap("virtual_machine", convert(b, obj(body, "backup")));
        }
        // Reports the stripped path with ".json" put back.
        throw new Failure(404, "No route for " + m + " " + String.join("/", p) + ".json");
    }

    // ---- reads ---------------------------------------------------------------------------------
    private Map<String, Object> profile() {
        List<Object> perms = new ArrayList<>();
        // Permissions are numbered from 1 in array order, and each label is the identifier with
        // underscores turned into spaces.
        for (int i = 0; i < PERMISSIONS.length; i++) {
            perms.add(wrap("permission", map("id", i + 1, "identifier", PERMISSIONS[i], "label", PERMISSIONS[i].replace('_', ' '))));
        }
        Map<String, Object> role = map("id", 1, "identifier", "cloud_user", "label", "Cloud user", "permissions", perms);
        return map("id", USER_ID, "login", USERNAME, "email", "admin@example.com", "first_name", "Ada", "last_name", "Admin",
                "status", "active", "time_zone", "UTC", "locale", "en", "created_at", formatDate(started),
                "roles", Collections.singletonList(wrap("role", role)));
    }

    private static Map<String, Object> limits() {
        return map("memory", LIMIT_MEMORY, "cpus", LIMIT_CPUS, "cpu_shares", LIMIT_CPU_SHARES,
                "primary_disk_size", LIMIT_PRIMARY_DISK, "swap_disk_size", LIMIT_SWAP_DISK);
    }

    /** CPU: cores of booted machines; memory: RAM of booted machines; storage: all disks; IO: from booted disks. */
    private Map<String, Object> dashboard() {
        int cores = 0, mem = 0, disk = 0; double written = 0, read = 0;
        // machines() includes the cluster balancers. Seeded, the booted ones are web, db and the
        // first balancer: 7 cores and 6656 MB; storage counts every disk, 22 + 64 + 40 + 5 + 5 =
        // 136 GB.
        for (Vm vm : machines()) {
            disk += vm.totalDiskSize;
            if (!vm.booted) continue;
            cores += vm.cpus; mem += vm.memory;
            // The IO figures are derived from disk size, CPUs and memory, not measured.
            written += vm.totalDiskSize * 90.0 + vm.cpus * 400;
            read += vm.totalDiskSize * 140.0 + vm.memory / 2.0;
        }
        // Available is plan minus usage and is not clamped, so it turns negative once booted
        // machines exceed the plan.
        return map("cpu", stat(cores + " cores", (PLAN_CORES - cores) + " cores", PLAN_CORES + " cores"),
                "memory", stat(megabytes(mem), megabytes(PLAN_MEMORY_MB - mem), megabytes(PLAN_MEMORY_MB)),
                "storage", stat(disk + " GB", (PLAN_STORAGE_GB - disk) + " GB", PLAN_STORAGE_GB + " GB"),
                "io", map("written", amount(written), "read", amount(read)));
    }

    private static Map<String, Object> stat(String usage, String available, String total) {
        return map("usage", usage, "available", available, "total", total);
    }

    private static String megabytes(int mb) {
        // Whole gigabytes or 10240 MB and up give integer GB, truncated; below 1024 gives MB;
        // otherwise one decimal. Seeded: 6656 gives "6.5 GB", 26112 gives "25 GB", 512 gives "512
        // MB".
        return mb % 1024 == 0 || mb >= 10240 ? (mb / 1024) + " GB" : mb < 1024 ? mb + " MB"
                : String.format(Locale.US, "%.1f GB", mb / 1024.0);
    }

    private static String amount(double v) {
        // 1,234,567 gives "1.2m", 2500 gives "2.5k", 999.7 gives "999".
        return v >= 1e6 ? String.format(Locale.US, "%.1fm", v / 1e6) : v >= 1e3 ? String.format(Locale.US, "%.1fk", v / 1e3)
                : String.valueOf((long) v);
    }

    private List<Object> page(List<Transaction> all, Map<String, String> q, Vm vm) {
        // Missing or non-numeric values fall back to 50 per page and page 1; values below 1 are
        // raised to 1.
        int per = Math.max(1, parse(q.get("per_page"), 50)), page = Math.max(1, parse(q.get("page"), 1));
        List<Transaction> mine = new ArrayList<>();
        // Transactions are appended in order, so walking backwards lists the newest first.
        for (int i = all.size() - 1; i >= 0; i--) {   // newest first
            Transaction t = all.get(i);
            if (vm == null || (t.parentId == vm.id && t.parentType.equals(vm.loadBalancer ? "LoadBalancer" : "VirtualMachine"))) mine.add(t);
        }
        // A page past the end yields an empty list: with 12 matches and 10 per page, page 2 is
        // items 10 to 11 and page 3 is empty.
        int from = Math.min(mine.size(), (page - 1) * per);
        return wrapAll("transaction", mine.subList(from, Math.min(mine.size(), from + per)));
    }

    private List<Object> cpuUsage(Vm vm) {
        List<Object> out = new ArrayList<>();
        // Seeded with the VM id, so a given VM returns the same numbers on every call.
        Random rnd = new Random(vm.id);
        // Rounds start-up down to the hour; the loop yields 24 hourly entries, oldest first,
        // ending at that hour, with ids vm.id * 100 + 1 to + 24.
        long hour = started.getTime() / 3600000L * 3600000L;
        for (int h = 23; h >= 0; h--) {
            out.add(wrap("cpu_hourly_stat", map("id", vm.id * 100 + 24 - h, "virtual_machine_id", vm.id,
                    "cpu_time", vm.booted ? vm.cpus * (6000 + rnd.nextInt(30000)) : 0,
                    "stat_time", formatDate(new Date(hour - h * 3600000L)))));
        }
        return out;
    }

    private Map<String, Object> console(Vm vm) {
        // Only built machines offer a console session.
        if (!vm.built) throw new Failure(422, "Virtual machine is not built");
        return map("id", vm.id, "virtual_machine_id", vm.id, "port", Integer.parseInt(vm.localRemoteAccessPort),
                "address", vm.localRemoteAccessIpAddress, "password", vm.remoteAccessPassword, "created_at", formatDate(now()));
    }

    private List<Backup> backupsOf(Vm vm) {
        List<Backup> out = new ArrayList<>();
        for (Backup b : backups) if (b.virtualMachineId == vm.id) out.add(b);
        return out;
    }

    // ---- actions -------------------------------------------------------------------------------
    /** startup and reboot leave the machine booted, shutdown leaves it off. */
    private Vm power(Vm vm, String action) {
        // The action name is checked before the built state, so an unknown action is 404 even on
        // an unbuilt VM.
        if (!Arrays.asList("startup", "shutdown", "reboot").contains(action)) throw new Failure(404, "Unknown action " + action);
        if (!vm.built) throw new Failure(422, "Virtual machine is not built");
        // Anything but shutdown, reboot included, leaves the machine booted.
        vm.booted = !action.equals("shutdown");
        totals(vm);
        log(vm, action + (vm.loadBalancer ? "_load_balancer" : "_virtual_machine"), "complete",
                vm.label + (vm.booted ? " is running" : " is powered off"));
        return vm;
    }

    private Vm create(JsonObject v) {
        // A missing or unknown template_id is a 422 thrown at once, before the other fields are
        // checked.
        Template t = templateFor(num(v, "template_id", 0));
        String label = str(v, "label"), hostname = str(v, "hostname");
        List<String> errors = new ArrayList<>();
        if (label.isEmpty()) errors.add("Label can't be blank");
        if (hostname.isEmpty()) errors.add("Hostname can't be blank");
        int memory = num(v, "memory", 0), cpus = num(v, "cpus", 0), shares = num(v, "cpu_shares", 0);
        int disk = num(v, "primary_disk_size", 0), swap = num(v, "swap_disk_size", 0);
        // Errors are collected, not thrown one by one, so a single 422 lists every problem.
        checkResources(errors, t, memory, cpus, shares, disk);
        if (swap > LIMIT_SWAP_DISK) errors.add("Swap disk size must be less than or equal to " + LIMIT_SWAP_DISK + " GB");
        if (swap < 0) errors.add("Swap disk size must be at least 0 GB");
        fail(errors);
        // Building is on unless required_virtual_machine_build is sent and not 1; an unbuilt VM is
        // never booted.
        boolean build = num(v, "required_virtual_machine_build", 1) == 1;
        Vm vm = newVm(label, hostname, t.id, memory, cpus, shares, disk, swap,
                num(v, "required_ip_address_assignment", 1) == 1, false);
        vm.built = build;
        vm.booted = build && num(v, "required_virtual_machine_startup", 1) == 1;
        // Needed again because booted changed after newVm computed the totals.
        totals(vm);
        vms.add(vm);
        log(vm, "create_virtual_machine", "complete", "Virtual machine created from " + t.label
                + (build ? ", built" : ", not built") + (vm.booted ? " and booted" : ""));
        return vm;
    }

    private Vm edit(Vm vm, JsonObject v) {
        // An absent or null label keeps the current one; a sent label is trimmed, so "  " becomes
        // blank and is refused.
        String label = v.has("label") && !v.get("label").isJsonNull() ? str(v, "label") : vm.label;
        // Absent fields keep the VM's current values; disks and template cannot be changed here.
        int memory = num(v, "memory", vm.memory), cpus = num(v, "cpus", vm.cpus), shares = num(v, "cpu_shares", vm.cpuShares);
        List<String> errors = new ArrayList<>();
        if (label.isEmpty()) errors.add("Label can't be blank");
        // A value over the limit is refused unless it is the one the VM already has.
        if (memory != vm.memory) over(errors, "Memory", memory, LIMIT_MEMORY, " MB");
        if (cpus != vm.cpus) over(errors, "CPUs", cpus, LIMIT_CPUS, "");
        if (shares != vm.cpuShares) over(errors, "CPU priority", shares, LIMIT_CPU_SHARES, "%");
        // The lower bounds are checked even for unchanged values.
        if (memory < 1) errors.add("Memory must be greater than 0");
        if (cpus < 1) errors.add("CPUs must be greater than 0");
        if (shares < 1) errors.add("CPU priority must be greater than 0");
        fail(errors);
        vm.label = label; vm.memory = memory; vm.cpus = cpus; vm.cpuShares = shares;
        totals(vm);
        log(vm, "resize_virtual_machine", "complete", String.format("Now %d MB RAM, %d CPUs, %d%% priority", memory, cpus, shares));
        return vm;
    }

    private Vm rebuild(Vm vm, JsonObject v) {
        Template t = templateFor(num(v, "template_id", 0));
        List<String> errors = new ArrayList<>();
        // Limits are not checked on rebuild, only the new template's minimums against the current
        // memory and primary disk.
        if (vm.memory < t.minMemorySize) errors.add("Template " + t.label + " needs at least " + t.minMemorySize + " MB of memory");
        if (vm.disks.get(0).diskSize < t.minDiskSize) errors.add("Template " + t.label + " needs a primary disk of at least " + t.minDiskSize + " GB");
        fail(errors);
        applyTemplate(vm, t);
        vm.built = true;
        // required_startup defaults to 0, so a rebuilt VM stays off unless asked.
        vm.booted = num(v, "required_startup", 0) == 1;
        // Mixing in nextTransactionId gives each rebuild a different root password.
        vm.initialRootPassword = token(vm.id * 97L + nextTransactionId, 12);
        // Moving to Windows drops the swap disk; rebuilding back to Linux does not add it again.
        if ("windows".equals(t.operatingSystem)) vm.disks.removeIf(d -> d.isSwap);
        totals(vm);
        log(vm, "build_virtual_machine", "complete", "Rebuilt from template " + t.label + (vm.booted ? " and booted" : ""));
        return vm;
    }

    private Backup backupDisk(Vm vm, String diskId) {
        // The disk may be named by numeric id or by identifier, and only this VM's disks are
        // searched.
        for (Disk d : vm.disks) if (String.valueOf(d.id).equals(diskId) || d.identifier.equals(diskId)) {
            if (d.isSwap) throw new Failure(422, "A swap disk can't be backed up");
            Backup b = addBackup(vm, d);
            log(vm, "take_backup", "complete", "Backup " + b.identifier + " of disk " + d.identifier + " taken");
            return b;
        }
        throw new Failure(404, "Disk not found");
    }

    private Backup deleteBackup(Backup b) {
        backups.remove(b);
        // The backup is gone from the list before the log is written; the transaction goes to the
        // VM the backup came from.
        log(vmById(b.virtualMachineId), "destroy_backup", "complete", "Backup " + b.identifier + " deleted");
        return b;
    }

    private Backup restore(Backup b) {
        // Restoring changes no disk data, only the VM's updatedAt and the log.
        Vm vm = vmById(b.virtualMachineId);
        log(vm, "restore_backup", "complete", "Disk restored from backup " + b.identifier + " of " + formatDate(b.createdAt));
        vm.updatedAt = now();
        return b;
    }

    private Vm convert(Backup b, JsonObject v) {
        Vm source = vmById(b.virtualMachineId);
        Template t = template(b.templateId);
        String label = str(v, "label");
        // Missing sizes default to the template's minimum memory and the backup's disk size; both
        // are raised to at least 1.
        int memory = Math.max(num(v, "min_memory_size", t.minMemorySize), 1);
        int disk = Math.max(num(v, "min_disk_size", b.minDiskSize), 1);
        List<String> errors = new ArrayList<>();
        if (label.isEmpty()) errors.add("Label can't be blank");
        // The new VM always has 1 CPU and the source VM's CPU shares.
        checkResources(errors, t, memory, 1, source.cpuShares, disk);
        fail(errors);
        // The hostname is a slug of the label: "My New VM!" gives "my-new-vm", and a label with no
        // letters or digits gives "vm".
        String host = label.toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
        // No swap disk, an IP address is assigned, and it starts off since newVm leaves booted
        // false.
        Vm vm = newVm(label, (host.isEmpty() ? "vm" : host) + ".example.com", t.id, memory, 1, source.cpuShares, disk, 0, true, false);
        vms.add(vm);
        // The transaction is logged on the source VM, not on the new one.
        log(source, "convert_backup", "complete", "Backup " + b.identifier + " converted to virtual machine " + vm.label + " (" + vm.identifier + ")");
        return vm;
    }

    /**
     * Applies the user limits and the template minimums together; callers pass the same list on to
     * fail.
     */
    private void checkResources(List<String> errors, Template t, int memory, int cpus, int shares, int disk) {
        over(errors, "Memory", memory, LIMIT_MEMORY, " MB");
        over(errors, "CPUs", cpus, LIMIT_CPUS, "");
        over(errors, "CPU priority", shares, LIMIT_CPU_SHARES, "%");
        over(errors, "Primary disk size", disk, LIMIT_PRIMARY_DISK, " GB");
        if (memory < t.minMemorySize) errors.add("Memory must be at least " + t.minMemorySize + " MB for " + t.label);
        if (disk < t.minDiskSize) errors.add("Primary disk size must be at least " + t.minDiskSize + " GB for " + t.label);
        if (cpus < 1) errors.add("CPUs must be greater than 0");
        if (shares < 1) errors.add("CPU priority must be greater than 0");
    }

    private static void over(List<String> errors, String what, int value, int limit, String unit) {
        // Only values above the limit are refused; equal to the limit passes.
        if (value > limit) errors.add(what + " exceeds your limit of " + limit + unit);
    }

    private static void fail(List<String> errors) {
        // Throws a single 422 whose errors array holds every collected message in order.
        if (!errors.isEmpty()) throw new Failure(422, errors.toArray(new String[0]));
    }

    // ---- look-ups ------------------------------------------------------------------------------
    private List<Vm> balancers() {
        List<Vm> all = new ArrayList<>();
        // Rebuilt on each call from the clusters, so it is always in step with them.
        for (Cluster c : clusters) all.add(c.loadBalancer);
        return all;
    }

    private List<Vm> machines() {
        // Plain VMs first, then balancers, so a lookup by numeric id reaches both.
        List<Vm> all = new ArrayList<>(vms);
        all.addAll(balancers());
        return all;
    }

    /** A machine by identifier (what the app sends) or by numeric id. */
    private static Vm find(List<Vm> machines, String key, String what) {
        // Matches the identifier the app sends or the numeric id; the first match wins, and no
        // match is a 404 naming what was sought.
        for (Vm vm : machines) if (vm.identifier.equals(key) || String.valueOf(vm.id).equals(key)) return vm;
        throw new Failure(404, what + " not found");
    }

    private Vm vmById(int id) {
        return find(machines(), String.valueOf(id), "Virtual machine");
    }

    private Backup backup(String key) {
        for (Backup b : backups) if (String.valueOf(b.id).equals(key) || b.identifier.equals(key)) return b;
        throw new Failure(404, "Backup not found");
    }

    private Template template(int id) {
        for (Template t : templates) if (t.id == id) return t;
        // Unknown ids give null here; templateFor turns that into a 422.
        return null;
    }

    private Template templateFor(int id) {
        Template t = template(id);
        if (t == null) throw new Failure(422, "Template can't be blank");
        return t;
    }

    // ---- helpers -------------------------------------------------------------------------------
    static Map<String, Object> wrap(String key, Object value) {
        // A one-key map, which serializes to {"key": value}, the wrapper shape the app reads.
        return Collections.singletonMap(key, value);
    }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        // Arguments come in key, value pairs; the LinkedHashMap keeps them in order in the JSON.
        for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    static List<Object> wrapAll(String key, List<?> values) {
        List<Object> out = new ArrayList<>();
        for (Object v : values) out.add(wrap(key, v));
        return out;
    }

    private static JsonObject obj(JsonObject body, String key) {
        // The nested object must exist and be an object, as in {"virtual_machine":{...}};
        // otherwise 422.
        if (body != null && body.has(key) && body.get(key).isJsonObject()) return body.getAsJsonObject(key);
        throw new Failure(422, "Missing \"" + key + "\" in the request body");
    }

    private static String str(JsonObject o, String key) {
        // Absent or null gives "", which the callers treat as blank.
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString().trim() : "";
    }

    private static int num(JsonObject o, String key, int def) {
        if (!o.has(key) || o.get(key).isJsonNull()) return def;
        try {
            // Decimals are cut toward zero (2.9 gives 2), and numeric strings such as "4" are read
            // too; text that is not a number becomes a 422.
            return (int) o.get(key).getAsDouble();
        } catch (RuntimeException e) {
            throw new Failure(422, key + " is not a number");
        }
    }

    private static int parse(String s, int def) {
        // Unlike num, a bad value here falls back to the default instead of failing.
        try { return s == null ? def : Integer.parseInt(s); } catch (NumberFormatException e) { return def; }
    }

    /** A fixed lowercase token for a seed, so identifiers and passwords are stable across runs. */
    static String token(long seed, int length) {
        // java.util.Random is deterministic for a given seed, so the same seed always yields the
        // same letters from a to z.
        Random r = new Random(seed);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) sb.append((char) ('a' + r.nextInt(26)));
        return sb.toString();
    }

    static String formatDate(Date d) {
        // A new formatter on each call, because SimpleDateFormat is not thread-safe and this runs
        // on handler threads and inside Gson.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        // UTC with the Z pattern always ends in +0000.
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(d);
    }
}
