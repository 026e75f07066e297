/*
 * Holds one virtual machine record as received from the server, wrapped so that each element of
 * the virtual machine list maps onto a JSON object with a single virtual_machine key. The wrapper
 * and the inner record are both Serializable, so a fetched list can be written out whole. Gson
 * fills every field through the naming policy set in OnAppRequester.getGSONInstance, and the
 * getters and setters only read and write those fields.
 */
package com.belmerix.onappdroid.models;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class OnAppVirtualMachines implements Cacheable, Serializable {

    /**
     * A fixed key string offered to callers; nothing in this class reads it.
     */
    public static final String VM_KEY = "VIRTUAL_MACHINE";

	/**
	 * Filled from the virtual_machine key of each list element, because the underscore naming
	 * policy turns virtualMachine into virtual_machine.
	 */
	private OnAppVirtualMachine virtualMachine;

	public OnAppVirtualMachine getVirtualMachine() {
		return virtualMachine;
	}

	public void setVirtualMachine(OnAppVirtualMachine virtualMachine) {
		this.virtualMachine = virtualMachine;
	}

	/**
	 * Non-static, so each record keeps a reference to its enclosing wrapper, and serializing a
	 * record also writes that wrapper.
	 */
	public class OnAppVirtualMachine implements Cacheable, Serializable {

		/**
		 * Mapped from JSON booleans; a key absent from the response leaves the field false.
		 */
		private boolean booted, built, locked;
		/**
		 * Gson matches underscored keys, so cpuShares reads cpu_shares and totalDiskSize reads
		 * total_disk_size; a missing key leaves the value at 0.
		 */
		private int cpuShares, cpus, memory, templateId, totalDiskSize;
		/**
		 * The remote access port and the monthly bandwidth are kept as strings, so no numeric
		 * range or parsing is applied to them here.
		 */
		private String hostname, identifier, initialRootPassword, label, localRemoteAccessIpAddress,
			localRemoteAccessPort, operatingSystem, operatingSystemDistro, remoteAccessPassword,
			templateLabel, monthlyBandwidthUsed;
		/**
		 * Parsed with the date pattern from OnAppRequester.getGSONInstance, which expects a 'T'
		 * between date and time and a numeric zone offset at the end.
		 */
		private Date createdAt;
		/**
		 * One element per entry of the ip_addresses array; null when the response has no such key.
		 */
		private List<OnAppVMIPAddresses> ipAddresses;

		public String getIdentifier() { return identifier; }
		public void setIdentifier(String identifier) { this.identifier = identifier; }
		public String getLabel() { return label; }
		public void setLabel(String label) { this.label = label; }
		public String getHostname() { return hostname; }
		public void setHostname(String hostname) { this.hostname = hostname; }

		public String getInitialRootPassword() { return initialRootPassword; }
		public void setInitialRootPassword(String initialRootPassword) { this.initialRootPassword = initialRootPassword; }

		public String getLocalRemoteAccessIpAddress() { return localRemoteAccessIpAddress; }
		public void setLocalRemoteAccessIpAddress(String localRemoteAccessIpAddress) { this.localRemoteAccessIpAddress = localRemoteAccessIpAddress; }
		public String getLocalRemoteAccessPort() { return localRemoteAccessPort; }
		public void setLocalRemoteAccessPort(String localRemoteAccessPort) { this.localRemoteAccessPort = localRemoteAccessPort; }
		public int getMemory() { return memory; }
		public void setMemory(int memory) { this.memory = memory; }
		public String getOperatingSystem() { return operatingSystem; }
		public void setOperatingSystem(String operatingSystem) { this.operatingSystem = operatingSystem; }
		public String getOperatingSystemDistro() { return operatingSystemDistro; }
		public void setOperatingSystemDistro(String operatingSystemDistro) {this.operatingSystemDistro = operatingSystemDistro; }
		public String getRemoteAccessPassword() { return remoteAccessPassword; }
		public void setRemoteAccessPassword(String remoteAccessPassword) { this.remoteAccessPassword = remoteAccessPassword; }
		public int getTemplateId() { return templateId; }
		public void setTemplateId(int templateId) { this.templateId = templateId; }
		public String getTemplateLabel() { return templateLabel; }
		public void setTemplateLabel(String templateLabel) { this.templateLabel = templateLabel; }
		public int getTotalDiskSize() { return totalDiskSize; }
		public void setTotalDiskSize(int totalDiskSize) { this.totalDiskSize = totalDiskSize; }
		public String getMonthlyBandwidthUsed() { return monthlyBandwidthUsed; }
		public void setMonthlyBandwidthUsed(String monthlyBandwidthUsed) { this.monthlyBandwidthUsed = monthlyBandwidthUsed; }
		public Date getCreatedAt() { return createdAt; }
		public void setCreatedAt(Date createdAt) { this.createdAt = createdAt; }
		public boolean isBuilt() { return built; }
		public void setBuilt(boolean built) { this.built = built; }
		public boolean isLocked() { return locked; }
		public void setLocked(boolean locked) { this.locked = locked; }
		public boolean isBooted() { return booted; }
		public void setBooted(boolean booted) { this.booted = booted; }
		public int getCpus() { return cpus; }
		public void setCpus(int cpus) { this.cpus = cpus; }
		public int getCpuShares() { return cpuShares; }
		public void setCpuShares(int cpuShares) { this.cpuShares = cpuShares; }
		public List<OnAppVMIPAddresses> getIpAddresses() { return ipAddresses; }
		public void setIpAddresses(List<OnAppVMIPAddresses> ipAddresses) { this.ipAddresses = ipAddresses; }
	}
}
