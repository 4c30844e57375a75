/*
 * Tracks the smart-card reader slots reported by a service factory and keeps a parallel list of
 * each slot's last acknowledged status. It sends slot and key-container events to registered
 * observers. updateSlotList matches the factory's reader names against the current slots: it
 * creates new slots and closes vanished ones, or, in dry-run mode, only reports whether anything
 * differs. processSlotChanges can be polled in a loop, as main3 does. It compares each slot's live
 * status with the stored one, notifies observers, connects or disconnects tokens and counts change
 * rounds. slotList and slotStatusList must stay index-aligned, so they are replaced together only
 * in updateSlotList.
 */
package altavo.bje.SignerApplet.pkcs11;

import altavo.bje.SignerApplet.BJESS1JM_SignerUtils;
import altavo.bsd.SDKernel.in.BSDSK1JM_BaseServiceFactory;
import altavo.bsd.SDKernel.in.BSDSK1JM_SVCSmartCardSlot;
import altavo.bsd.SDKernel.in.BSDSK1JM_SmartCardSlotPCSCFactory;
import altavo.bsd.EMVPINPad.sdkernel.BSDSR8JM_Utils;

import java.util.ArrayList;
import java.util.Collection;

public class BJESS1JM_SlotController {
	/**
	 * Shared instance created by the first getInstance call; later calls return it and ignore
	 * their factory argument.
	 */
	private static BJESS1JM_SlotController theController = null;
	private ArrayList<BJESS1JM_Slot> slotList       = null;
	/**
	 * Entry i holds the last status acknowledged for slotList entry i.
	 */
	private ArrayList<BJESS1JM_Slot.SlotStatus> slotStatusList = null;
	private BSDSK1JM_BaseServiceFactory smartCardFactory = null;

	/**
	 * Linear search by exact name; returns -1 when no slot matches or the list is null.
	 */
	protected int findSlotByName(String slotName) {
		if (slotList != null) {
			for (int slotIndex = 0; slotIndex < slotList.size(); slotIndex++)
				if (slotList.get(slotIndex).getSlotName().equals(slotName))
					return slotIndex;
		}
		return -1;
	}

	/**
	 * Per-observer record; observedArray lists the containers this observer was told were
	 * inserted, so removal events reach only those observers.
	 */
	public class SlotObserverEntry {
		protected BJESS1JM_SlotObserver slotObserver;
		protected BJESS1JM_Slot.SlotStatus lastStatus;
		protected String filter;
		protected ArrayList<BJESS1JM_KeyContainer> observedArray;
		SlotObserverEntry(String filter, BJESS1JM_SlotObserver slotObserver) {
			this.slotObserver = slotObserver;
			lastStatus = BJESS1JM_Slot.SlotStatus.slotEmpty;
			this.filter = filter;
			this.observedArray = new ArrayList<BJESS1JM_KeyContainer>();
		}
	}
	protected ArrayList<SlotObserverEntry> slotObserverList;

	/**
	 * With rebuildList false it only counts. It returns true when an old slot vanished or a new
	 * reader appeared; for example, old slots A,B and readers B,C give existingSlotCount 1, which
	 * differs from 2, so the result is true.
	 */
	protected boolean updateSlotList(boolean rebuildList) throws Exception {
		ArrayList<BJESS1JM_Slot> newSlotList = new ArrayList<BJESS1JM_Slot>();
		ArrayList<BJESS1JM_Slot.SlotStatus> newSlotStatusList = new ArrayList<BJESS1JM_Slot.SlotStatus>();
		int slotListSize = (slotList != null) ? slotList.size() : 0;
		// Marks which old indices were matched by an enumerated reader name.
		boolean slotFoundArray[] = new boolean[slotListSize];
		int existingSlotCount = 0;
		int newSlotCount = 0;

		String readers[] = smartCardFactory.enumerateServices();
		if (readers != null) {
			for (String readerName: readers) {
				int slotIndex = findSlotByName(readerName);
				if (slotIndex >= 0) { // Existed
					existingSlotCount++;
					slotFoundArray[slotIndex] = true;
					// A reused slot keeps its stored status, so change detection carries over
					// across the rebuild.
					if (rebuildList) {
						newSlotList.add(slotList.get(slotIndex));
						newSlotStatusList.add(slotStatusList.get(slotIndex));
					}
				} else { // Just appeared...
					if (rebuildList) {
						BSDSK1JM_SVCSmartCardSlot slotReader = (BSDSK1JM_SVCSmartCardSlot) 
								smartCardFactory.getServiceInstance(readerName);
						BJESS1JM_Slot newSlot = new BJESS1JM_Slot(this, readerName, slotReader);
						newSlotList.add(newSlot);
						// Storing statusUnknown makes the next processSlotChanges pass see a
						// difference and notify, unless the slot itself reports statusUnknown.
						newSlotStatusList.add(BJESS1JM_Slot.SlotStatus.statusUnknown);
					}
					newSlotCount++;
				}
			}
		}
		if (rebuildList) {
			// Close the "not found" slots
			for (int slotIndex = 0; slotIndex < slotListSize; slotIndex++) {
				if (slotFoundArray[slotIndex] == false) { // not found... close it...
					BJESS1JM_Slot slot = slotList.get(slotIndex);
					if (slot != null) { // Close it!
						slot.closeReader();
						slotList.set(slotIndex, null);
						// Observers get the closed slot with whatever status it reports after
						// closeReader.
						notifySlotChangedObservers(slot);
					}
				}
			}
			// Both lists are swapped together to keep them index-aligned; the new order follows
			// the reader enumeration order.
			slotList = newSlotList;
			slotStatusList = newSlotStatusList;
		}
		return (existingSlotCount != slotListSize) || (newSlotCount > 0);
	}

	/**
	 * On tokenRemoved, containers are orphaned and the slot's list is reset before observers run,
	 * but the removal loop below walks the collection fetched before that reset.
	 */
	protected void notifySlotChangedObservers(BJESS1JM_Slot slot) {
		BJESS1JM_Slot.SlotStatus slotStatus = slot.getSlotStatus();
		Collection<BJESS1JM_KeyContainer> keyContainers = slot.getKeyContainers();
		if (slotStatus == BJESS1JM_Slot.SlotStatus.tokenRemoved) {
			// Make orphan the associated certificates/keyContainers
			for (BJESS1JM_KeyContainer keyContainer: keyContainers)
				keyContainer.makeOrphan();
			slot.keyContainerList = new ArrayList<BJESS1JM_KeyContainer>();
		}
		for (SlotObserverEntry entry: slotObserverList) {
			entry.slotObserver.slotChanged(slot);
		}
		// Both tokenConnected and tokenMalfunction are treated as insertion, so each container is
		// announced as inserted.
		if (slotStatus == BJESS1JM_Slot.SlotStatus.tokenRemoved ||
				slotStatus == BJESS1JM_Slot.SlotStatus.tokenConnected ||
				slotStatus == BJESS1JM_Slot.SlotStatus.tokenMalfunction) {
			// The token is also added/removed...
			for (BJESS1JM_KeyContainer keyContainer: keyContainers)
				if (slotStatus == BJESS1JM_Slot.SlotStatus.tokenRemoved)
					notifyKeyContainerRemovedObservers(keyContainer);
				else
					notifyKeyContainerInsertedObservers(keyContainer);
		}
	}

	protected void notifyKeyContainerInsertedObservers(BJESS1JM_KeyContainer keyContainer) {
		for (SlotObserverEntry entry: slotObserverList) {
			entry.slotObserver.keyContainerInserted(keyContainer);
			entry.observedArray.add(keyContainer);
		}
	}

	protected void notifyKeyContainerRemovedObservers(BJESS1JM_KeyContainer keyContainer) {
		for (SlotObserverEntry entry: slotObserverList) {
			// Observers that never received the insertion get no removal event.
			if (entry.observedArray.contains(keyContainer)) {
				entry.observedArray.remove(keyContainer);
				entry.slotObserver.keyContainerRemoved(keyContainer);
			}
		}
	}

	public boolean processSlotChanges() throws Exception {
		return processSlotChanges(true);
	}

	/**
	 * Counts polls that saw a change or a deferred insertion; exposed through getSlotStatusInfo.
	 */
	private int slotChangeCount = 0;

	/**
	 * The slot list is rebuilt first only if the dry-run check reports a difference. Each slot's
	 * status is then compared with its stored one. Returns true if the list changed or any
	 * acknowledged status changed.
	 */
	public boolean processSlotChanges(boolean autoConnect) throws Exception {
		boolean anyChange = false;
		boolean newInserted = false;

		if (slotListChanged()) {
			updateSlotList(true);
			anyChange = true;
		}

		for (int slotIndex = 0; slotIndex < slotList.size(); slotIndex++) {
			BJESS1JM_Slot slot = slotList.get(slotIndex);
			BJESS1JM_Slot.SlotStatus slotStatus = slot.getSlotStatus();
			boolean slotChanged = false;
			if (slotStatus != slotStatusList.get(slotIndex)) {
				slotChanged = true;
				notifySlotChangedObservers(slot);
				switch (slotStatus) {
					case tokenPresent:
						if (autoConnect)
							slot.connectToken();
						else {
							// Not storing tokenPresent means the next call sees the same
							// difference and notifies again, repeating until autoConnect is true
							// or the status changes.
							slotChanged = false; // Status is kept unread until another iteration
							newInserted = true; // but the change count is still signalled
						}
						break;
					case tokenRemoved:
						slot.disconnectToken();
						break;
					default:
						break;
				}
				if (slotChanged) {
					slotStatusList.set(slotIndex, slotStatus);
					anyChange = true;
				}
			}
		}
		// A deferred insertion bumps the counter even though anyChange stays false.
		if (anyChange || newInserted)
			slotChangeCount++;
		return anyChange;
	}

	public BJESS1JM_SlotController(BSDSK1JM_BaseServiceFactory smartCardFactory) {
		this.smartCardFactory = smartCardFactory;
		slotList = new ArrayList<BJESS1JM_Slot>();
		slotStatusList = new ArrayList<BJESS1JM_Slot.SlotStatus>();
		slotObserverList = new ArrayList<SlotObserverEntry>();
	}

	public void addSlotObserver(String filter, BJESS1JM_SlotObserver slotObserver) {
		slotObserverList.add(new SlotObserverEntry(filter, slotObserver));
	}

	/**
	 * Matches by identity and removes only the first match; the break stops iteration right after
	 * the remove, avoiding a ConcurrentModificationException.
	 */
	public void removeSlotObserver(BJESS1JM_SlotObserver slotObserver) {
		for (SlotObserverEntry entry: slotObserverList) {
			if (entry.slotObserver == slotObserver) {
				slotObserverList.remove(entry);
				break;
			}
		}
	}

	/**
	 * Rebuilds on each call; a failure is logged and the current list is returned unchanged.
	 */
	public ArrayList<BJESS1JM_Slot> getSlotList() {
		try {
			updateSlotList(true);
		} catch (Exception e) {
			BJESS1JM_SignerUtils.printStackTrace(e);
		}	
		return slotList;
	}

	/**
	 * A failed check counts as a change, so processSlotChanges will attempt a rebuild.
	 */
	public boolean slotListChanged() {
		try {
			return updateSlotList(false);
		} catch (Exception e) {
			BJESS1JM_SignerUtils.printStackTrace(e);
			return true;
		}
	}

	@Deprecated
	public static BJESS1JM_SlotController getInstance() {
		if (theController == null)
			theController = new BJESS1JM_SlotController(new BSDSK1JM_SmartCardSlotPCSCFactory());
		return theController;
	}

	/**
	 * Only the first call's factory is used.
	 */
	public static BJESS1JM_SlotController getInstance(BSDSK1JM_BaseServiceFactory serviceFactory) {
		if (theController == null)
			theController = new BJESS1JM_SlotController(serviceFactory);
		return theController;		
	}

	public ArrayList<BJESS1JM_KeyContainer> getCertificateList(boolean hasPrivateKey) {
		return getCertificateList(hasPrivateKey, true);
	}

	/**
	 * A container is kept if it has a private key, or if hasPrivateKey is false, or if its token
	 * is not OK while tokenOK is false. With true,true only containers holding a private key are
	 * returned.
	 */
	public ArrayList<BJESS1JM_KeyContainer> getCertificateList(boolean hasPrivateKey, boolean tokenOK) {
		ArrayList<BJESS1JM_KeyContainer> containerList = new ArrayList<BJESS1JM_KeyContainer>();
		ArrayList<BJESS1JM_Slot> slotList = getSlotList();
		for (BJESS1JM_Slot slot: slotList) {
			Collection<BJESS1JM_KeyContainer> keyContainers = slot.getKeyContainers();
			for (BJESS1JM_KeyContainer keyContainer: keyContainers) {
				if (keyContainer.hasPrivateKey() || !hasPrivateKey ||
						(!keyContainer.isTokenOK() && !tokenOK))
					containerList.add(keyContainer);
			}
		}
		return containerList;
	}

	public class SlotStatusInfo {
		public int slotChangeCount;
		public int slotCount;
		public int slotInvalidCount;
		public int insertedCardCount;
		public int muteCardCount;
		public int invalidCardCount;
		public int unknownCardCount;
		public int connectedCardCount;
		public int certificateCount;
	}

	/**
	 * Reads slotList without refreshing it, so counts reflect the last update. insertedCardCount
	 * covers the malfunction, connected, present, invalid and mute states.
	 */
	public SlotStatusInfo getSlotStatusInfo() {
		SlotStatusInfo slotStatusInfo = new SlotStatusInfo();

		slotStatusInfo.slotChangeCount = slotChangeCount;
		for (BJESS1JM_Slot slot: slotList) {
			slotStatusInfo.slotCount++;
			switch (slot.getSlotStatus()) {
				case slotError:
					slotStatusInfo.slotInvalidCount++;
					break;
				case tokenMalfunction:
					slotStatusInfo.unknownCardCount++;
					slotStatusInfo.insertedCardCount++;
					break;
				case tokenConnected:
					slotStatusInfo.connectedCardCount++;
					slotStatusInfo.insertedCardCount++;
					break;
				case tokenPresent:
					slotStatusInfo.insertedCardCount++;
					break;
				case tokenInvalid:
					slotStatusInfo.invalidCardCount++;
					slotStatusInfo.insertedCardCount++;
					break;
				case tokenMute:
					slotStatusInfo.muteCardCount++;
					slotStatusInfo.insertedCardCount++;
					break;
				default:
					break;
			}
		}
		return slotStatusInfo;
	}

	// TEST
	public static void main3(String args[]) throws Exception {
		BJESS1JM_SlotController slotController = getInstance();
		slotController.processSlotChanges();
		slotController.addSlotObserver("", new BJESS1JM_SlotObserver() {
			@Override
			public void slotChanged(BJESS1JM_Slot slot) {
				System.out.println("** [slotChanged] **");
				System.out.println(" Slot[" + slot.getSlotName() + "].status=" + slot.getSlotStatus());
			}
			@Override
			public void keyContainerInserted(BJESS1JM_KeyContainer keyContainer) {
				try {
					System.out.println("** [keyContainerInserted] **");
					System.out.println(" Slot[" + keyContainer.getSlot().getSlotName() + "]" + 
							".container=" + BSDSR8JM_Utils.convertBytesToStringHexa(keyContainer.getContainerID()) + "=>INSERTED");
					System.out.println("  .container.hasCertificate=" + keyContainer.hasCertificate());
					System.out.println("  .container.hasPrivateKey=" + keyContainer.hasPrivateKey());
					if (keyContainer.hasCertificate())
						System.out.println("  .cert=" + keyContainer.getCertificate().getSubjectDN().toString());
					System.out.println("-----------");
				} catch (Exception e) {
					BJESS1JM_SignerUtils.printStackTrace(e);
				}
			}
			@Override
			public void keyContainerRemoved(BJESS1JM_KeyContainer keyContainer) {
				System.out.println("** [keyContainerRemoved] **");
				System.out.println(" Slot[" + keyContainer.getSlot().getSlotName() + "]" + 
						".container=" + BSDSR8JM_Utils.convertBytesToStringHexa(keyContainer.getContainerID()) + "=>REMOVED");
			}
		});
		System.out.println("Inicio Thread *******************");
		// Polls once per second with autoConnect true, until the thread is interrupted.
		while (true) {
			slotController.processSlotChanges();
			Thread.sleep(1000);
		}
	}
}
