/*
 * Hands a batch of sign requests to sign units and lets the submitting thread block until the
 * batch is done. takeNext moves a request from pending to active, but only for a unit that matches
 * the queue's requirements. A request leaves active through release, or goes back to the end of
 * pending through requeue. The queue's own monitor guards both lists, and a separate lock object
 * guards the finished flag. await starts a watcher that either finishes the batch once both lists
 * are empty, or records an error and drops the pending requests when no suitable unit appears in
 * time.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Objects;

class SignRequestQueue {

	/**
	 * A class-wide counter, so queues get distinct ids starting at 1; idLock serializes
	 * constructors that run at the same time.
	 */
	private static final Object idLock = new Object();
	private static long nextId = 1;
	private long id;

	private SignUnitPool owner;
	private LinkedList<SignRequest> active;
	private LinkedList<SignRequest> pending;
	private Date createdAt;

	/**
	 * Guards finished and is the object await waits on. The watcher takes it while already holding
	 * the queue's monitor, so that lock order must not be reversed elsewhere.
	 */
	private final Object lock = new Object();
	private boolean finished;
	private SignUnitException error;
	private int timeoutSeconds;
	private Long signUnitId;
	private Long userId;
	private Long userGroupId;
	private Boolean sealRequired;
	private boolean pseudonymAllowed;
	private boolean softKeyAssigned;
	private Connection connection;
	
	
	/**
	 * Eine Struktur, welche eine Liste von Anfragen an eine Signiereinheit enthaelt. Eine Anfrage muss also nicht
	 * direkt bearbeitet werden.
	 * 
	 * Die Connection wird als Referenz im SignRequestQueue abgespeichert. Sie wird fuer die Signatureinheit-Abfragen 
	 * benoetigt.
	 * 
	 * @param signRequests Hier ist eine Liste der Anfragen. Sie werden von einer Signiereinheit nacheinander entfernt.
	 */
	protected SignRequestQueue(SignUnitPool owner, SignRequest []signRequests, int timeoutSeconds,
	        Long signUnitId,
	        Long userId,
	        Long userGroupId,
	        Boolean sealRequired, boolean pseudonymAllowed, boolean softKeyAssigned, Connection connection) {
		synchronized(idLock) {
			id = nextId;
			nextId++;
		}
		createdAt = new Date();
		this.owner = owner;
		this.timeoutSeconds = timeoutSeconds;
		this.signUnitId = signUnitId;
		this.userId = userId;
		this.userGroupId = userGroupId;
		this.sealRequired = sealRequired;
		this.pseudonymAllowed = pseudonymAllowed;
		this.softKeyAssigned = softKeyAssigned;
		this.connection = connection;
		
		Log.info("Creating a sign-request-queue. Required signUnitId=" + 
				(signUnitId == null ? "any" : signUnitId.toString()) +
				", required userIdId=" + (userId == null ? "any" : userId.toString()) +
				", required userGroupId=" + (userGroupId == null ? "any" : userGroupId.toString()) + 
				", pseudonym " + (pseudonymAllowed ? "" : "NOT ") + "allowed" +
				", soft key assigned=" + softKeyAssigned +
				". " +	(sealRequired == null ? "Don't care if the sign unit contains a seal." : 
													"The sign unit must " + (sealRequired ? "" : "not ") + "contain a seal."));
		
		pending = new LinkedList<SignRequest>(Arrays.asList(signRequests));
		for (SignRequest item : pending) {
			item.setSignQueue(this);
		}
		active = new LinkedList<SignRequest>();
    	int pos = 0;

    	// ab eins nummerieren
    	for (SignRequest item : pending) {
    		pos++;
    		Objects.requireNonNull(item, "Sign-request " + pos + " in list is null.");
    		// Positions are 1-based strings, so a batch of three requests gets "1", "2" and "3".
    		item.setQueuePosition(Integer.toString(pos));
        }
	}

	protected synchronized SignRequest takeNext(SignUnit unit, boolean block) {
		// A unit that does not match gets a NoSuchElementException even when requests are pending.
		if(!unit.matches(signUnitId, userId, userGroupId, sealRequired, pseudonymAllowed, connection)) {
			throw new NoSuchElementException();
		}
		boolean retry = true;
		SignRequest ret = null;
		while (ret == null) {
			try {
				ret = pending.removeFirst();
			}
			catch (NoSuchElementException e){
				// When pending is empty, a non-blocking call returns null. A blocking call throws
				// if nothing is active either, since no request can come back. Otherwise it waits
				// up to 50 ms, releasing the monitor so requeue or release can run, then tries
				// once more and returns null if pending is still empty.
				if (block && retry){
					retry = false;
					if (active.isEmpty()) {
						throw e;
					}
					else {
						try {
							wait(50);
						} catch (InterruptedException e2) {
							Log.exception(e2, "Interrupted in SignUnit.getNext()");
						}
					}
				}
				else {
					return null;
				}
			}
		}
		// The request stays active until release or requeue, which keeps the watcher from
		// finishing or timing out in the meantime.
		active.add(ret);
		return ret;
	}
    
	protected synchronized void release(SignRequest r) {
		active.remove(r);
		notifyAll();
	}
	
	public boolean accepts(SignUnit unit) {
		return unit.matches(signUnitId, userId, userGroupId, sealRequired, pseudonymAllowed, connection);
	}

	protected synchronized void requeue(SignRequest r) {
		// Appended at the tail, so a requeued request is served after those already waiting.
		pending.add(r);
		active.remove(r);
		notify();
	}

	public Long getRequiredUserId() {
		return userId;
	}

	public Long getRequiredUserGroupId() {
		return userGroupId;
	}

	protected int getPendingCount() {
		return pending.size();
	}

	protected boolean isEmpty() {
		return !pending.iterator().hasNext();
	}
	
	/**
	 * The error is stored even when finished is false; await callers are woken only when finished
	 * is true.
	 */
	public void setError(SignUnitException e, boolean finished) {
		error = e;
		if (finished) {
			synchronized (lock) {
				this.finished = true;
				lock.notifyAll();
			}
		}
	}
	
	public void rethrowError () throws SignUnitException {
		if (null != error) {
			throw error;
		}
	}
	
	public int getTimeoutSeconds() {
		return timeoutSeconds;
	}
	
	
	protected void await() throws SignUnitException {
		// A new watcher starts on every call; it is a daemon thread, so it does not keep the JVM
		// alive.
		CardTimeoutThread timeoutWatchThread = new CardTimeoutThread(this);
	    timeoutWatchThread.start();
		
		synchronized (lock) {
			if(!finished) {
				try {
					while (!finished) {
						lock.wait();
					}
				} catch (InterruptedException e) {
					Log.warn("Interrupted while waiting for a sign request queue to finish: "
							+ e.getMessage());
					Log.exception(e);
				}
			}
		}
		rethrowError();
	}
	
	public Connection getConnection() {
		return connection;
	}

	class CardTimeoutThread extends Thread {
		
		private SignRequestQueue queue;

		public CardTimeoutThread(SignRequestQueue queue) {
			setDaemon(true);
			this.queue = queue;
		}

		@Override
		public void run() {

			long lastUpdate=System.currentTimeMillis();
			while(true){
				synchronized (queue){
					// Checked every 5 ms while holding the queue's monitor, which takeNext,
					// release and requeue also use. Active work, or an available soft key or
					// suitable unit, resets lastUpdate; only a state with nothing active and no
					// suitable unit lets time run toward the timeout.
					if (!active.isEmpty()) {
						// Karten in Arbeit
						lastUpdate = System.currentTimeMillis();
					} 
					else if (pending.isEmpty()) {
						// Nothing is active and nothing is pending, so the batch is complete and
						// waiting await callers are released.
						synchronized(lock) {
							finished=true;
							lock.notifyAll();
						}
						break;
					} 
					else if (softKeyAssigned || owner.hasSuitableUnit(queue)) {
						if (softKeyAssigned) {
							Log.debug("A suitable SoftSignUnit has been assigned to this signature request.");
						} else {
							Log.debug("At least one suitable, enabled smartcard sign unit is available for this signature request.");
						}
						lastUpdate = System.currentTimeMillis();
						// Passende Karte(n) verfuegbar
						
					} 
					else if (timeoutSeconds == 0 ||
					        (System.currentTimeMillis() - lastUpdate) <= (timeoutSeconds * 1000))
					{
						// Noch in der Wartezeit
					} 
					else {
						// A timeout of 0 never reaches this branch. With 30, it takes 30,000 ms
						// with nothing active and no suitable unit. A negative value reaches it at
						// the first such check, because elapsed time is never negative.
						String msg = (timeoutSeconds < 0 ? 
											"because no suitable smartcard or soft token is available." :
											"because the timeout of " + timeoutSeconds + 
												" seconds for waiting for a suitable smart card and its PIN or for a suitable soft token has been hit.");
						Log.warn("Interrupting a sign request queue, " + msg);
						// The count is taken before pending is cleared, so it reports how many
						// requests were dropped.
						error = new SignUnitException(false, pending.size() + " documents could not be signed, " + msg);
						pending.clear();
						synchronized (lock) {
							finished = true;
							lock.notifyAll();
						}
						break;
					}
				}
				try {
					sleep(5);
				} catch (InterruptedException e) {
					Log.warn("NoCardTimeOutThread interrupted during sleep: "
							+ e.getMessage());
				}
			}
		}	
	}
	
}
