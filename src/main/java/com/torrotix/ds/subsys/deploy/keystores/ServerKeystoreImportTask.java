/*
 * Persists one keystore import request: who asked, when, the keystore format, the encrypted store
 * and entry passwords, and a status that starts INCOMPLETE. While the task is incomplete, the
 * public password getters return the stored values. complete moves the task to a terminal status
 * and overwrites both passwords with CLEARED_PASSWORD; after that those getters throw
 * IllegalStateException. The static and 0-suffixed accessors read the stored value without that
 * check. The version column gives JPA optimistic locking when the row is updated concurrently.
 */
package com.torrotix.ds.subsys.deploy.keystores;

import com.torrotix.ds.subsys.deploy.config.HasLastModified;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.security.SecurityUser;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Version;

import org.hibernate.annotations.Type;

@Entity
@Table(name="ds_server_ks_import_task")
public class ServerKeystoreImportTask implements HasLastModified {
	/**
	 * Only INCOMPLETE counts as not complete; SUCCESS, FAILURE and CANCELED are all terminal, and
	 * isCanceled picks out CANCELED among them.
	 */
	public enum TaskStatus {
		INCOMPLETE, 
		SUCCESS,
		FAILURE,
		CANCELED;
		
		public boolean isComplete() {
			return this != INCOMPLETE;
		}
		
		public boolean isCanceled() {
			return this == CANCELED;
		}
	}

	/* Reads the entry password without the completion check */
	static protected String getKeystoreEntryPasswordCrypt0(ServerKeystoreImportTask task) {
		return task.getKeystoreEntryPasswordCrypt0();
	}


	/* Reads the keystore password without the completion check */
	static protected String getKeystorePasswordCrypt0(ServerKeystoreImportTask task) {
		return task.getKeystorePasswordCrypt0();
	}

	/**
	 * Non-empty marker written over both passwords on completion, so it passes the setters'
	 * empty-string check.
	 */
	protected static final String CLEARED_PASSWORD = "CLEARED"; 
	
	@ManyToOne(fetch=FetchType.LAZY, optional = false)
	@JoinColumn(name="request_user_id", nullable=false)
	private SecurityUser requester;

	@Column(name="created_date", nullable=false)
	private long createdDate;
	
	@Column(name="modified_date", nullable=false)
	private long modifiedDate;

	@Column(name="format", nullable=false)
	private String format;
	
	@Column(name="store_pass", nullable=false)
	private String keystorePasswordCrypt;

	@Column(name="entry_pass", nullable=false)
	private String keystoreEntryPasswordCrypt;

	@Column(name="status", nullable=false)
	@Enumerated(EnumType.STRING)
	private TaskStatus status;

	@Id
	@Column(name="id")
	@Type(type="uuid-char")
	private UUID id;
	
	@Version
	@Column(name="version", nullable=false)
	private long version;

	
	protected ServerKeystoreImportTask() {/* For persistence */}
	
	/**
	 * The new task gets a fresh id, INCOMPLETE status, and a modified date equal to its created
	 * date. Through the setters, a null requester, format or password throws NullPointerException,
	 * and an empty format or password throws IllegalArgumentException.
	 */
	public ServerKeystoreImportTask(SecurityUser requester, String format, String keystorePasswordCrypt, String keystoreEntryPasswordCrypt) {
		this.setId(IDGenerator.createID());

		this.setStatus(TaskStatus.INCOMPLETE);
		this.setCreatedDate(System.currentTimeMillis());
		this.setModifiedDate(this.getCreatedDate());
		this.setRequester(requester);
		this.setFormat(format);
		this.setKeystorePasswordCrypt(keystorePasswordCrypt);
		this.setKeystoreEntryPasswordCrypt(keystoreEntryPasswordCrypt);
	}
	
	public UUID getId() {
		return id;
	}
	
	
	protected void setId(UUID id) {
		id.getClass(); // NPE
		this.id = id;
	}
	
	public TaskStatus getStatus() {
		return this.status;
	}
	
	protected void setStatus(TaskStatus status) {
		status.getClass(); // NPE
		this.status = status;
	}
	
	public long getCreatedDate() {
		return createdDate;
	}
	
	protected void setCreatedDate(long createdDate) {
		this.createdDate = createdDate;
	}
	
	public long getModifiedDate() {
		return modifiedDate;
	}
	
	public void setModifiedDate(long modifiedDate) {
		this.modifiedDate = modifiedDate;
	}
	
	public SecurityUser getRequester() {
		return this.requester;
	}
	
	
	protected void setRequester(SecurityUser requester) {
		requester.getClass(); // NPE
		this.requester = requester;
	}

	/**
	 * You must protect the password! You shouldn't view it, log it, persist it, or transmit it.
	 *  
	 * @return the encrypted keystore password
	 * @throws IllegalStateException if this task is complete
	 */
	public String getKeystorePasswordCrypt() {
		this.checkIsNotComplete();
		return this.getKeystorePasswordCrypt0();
	}

	/**
	 * You must protect the password! You shouldn't view it, log it, persist it, or transmit it.
	 *  
	 * @return the encrypted keystore password
	 */
	protected String getKeystorePasswordCrypt0() {
		return this.keystorePasswordCrypt;
	}
	
	
	/**
	 * An empty string throws IllegalArgumentException; null fails on length() with
	 * NullPointerException. The entry password and format setters follow the same rule.
	 */
	protected void setKeystorePasswordCrypt(String keystorePasswordCrypt) {
		if (keystorePasswordCrypt.length() == 0) {
			throw new IllegalArgumentException();
		}
		this.keystorePasswordCrypt = keystorePasswordCrypt;
	}
	
	/*
	 * Note: implicit throws RuntimeException if task is complete
	 */
	public String getKeystoreEntryPasswordCrypt() {
		this.checkIsNotComplete();
		return this.getKeystoreEntryPasswordCrypt0();
	}

	
	protected String getKeystoreEntryPasswordCrypt0() {
		return this.keystoreEntryPasswordCrypt;
	}

	
	protected void setKeystoreEntryPasswordCrypt(String keystoreEntryPasswordCrypt) {
		if (keystoreEntryPasswordCrypt.length() == 0) {
			throw new IllegalArgumentException();
		}
		this.keystoreEntryPasswordCrypt = keystoreEntryPasswordCrypt;
	}
	
	
	public String getFormat() {
		return this.format;
	}
	
	protected void setFormat(String format) {
		if (format.length() == 0) {
			throw new IllegalArgumentException();
		}
		this.format = format;
	}
	

	/* begin methods for HasLastModified interface */	
	@Override
	public long getLastModified() {
		// lastModified and modifiedDate are one stored value; the interface methods only forward
		// to the modified-date accessors.
		return this.getModifiedDate();
	}


	@Override
	public void setLastModified(long lastModified) {
		this.setModifiedDate(lastModified);
	}
	/* end */
	
	protected void clearPasswords() {
		this.setKeystorePasswordCrypt(CLEARED_PASSWORD);
		this.setKeystoreEntryPasswordCrypt(CLEARED_PASSWORD);
	}
	
	/**
	 * Example: an INCOMPLETE task given SUCCESS ends with status SUCCESS and both passwords equal
	 * to CLEARED_PASSWORD. complete(INCOMPLETE) throws IllegalArgumentException, and a second call
	 * on a finished task throws IllegalStateException.
	 */
	public void complete(TaskStatus status) {
		if (!status.isComplete()) {
			throw new IllegalArgumentException();
		}
		
		// Must run before setStatus; once the terminal status is stored, this check would always
		// throw.
		this.checkIsNotComplete();
		
		// Clear out passwords
		this.setStatus(status);
		// From here on, only the unchecked 0-suffixed readers return a value, and it is the marker
		// rather than the original password.
		this.clearPasswords();
	}

	public boolean isComplete() {
		return this.getStatus().isComplete();
	}
	
	public boolean isCanceled() {
		return this.getStatus().isCanceled();
	}
	
	/**
	 * Guards both public password getters and complete against a task that has already finished.
	 */
	protected void checkIsNotComplete() {
		if (this.isComplete()) {
			throw new IllegalStateException();
		}
	}
}
