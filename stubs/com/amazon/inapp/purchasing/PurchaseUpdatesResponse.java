// Stand-in for Amazon's In-App Purchasing v1 SDK (app store, not rebuilt): the user's receipts from an offset.
package com.amazon.inapp.purchasing;

import java.util.HashSet;
import java.util.Set;

public class PurchaseUpdatesResponse
{
	public enum PurchaseUpdatesRequestStatus { SUCCESSFUL, FAILED }

	final String userId;
	final PurchaseUpdatesRequestStatus status;
	final Set<Receipt> receipts;
	final Offset offset;

	PurchaseUpdatesResponse(String userId, PurchaseUpdatesRequestStatus status, Set<Receipt> receipts, Offset offset)
	{
		this.userId = userId;
		this.status = status;
		this.receipts = receipts;
		this.offset = offset;
	}

	public String getUserId() { return userId; }
	public PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus() { return status; }
	public Set<Receipt> getReceipts() { return receipts; }
	/**
	 * In this stub, revoked SKUs are always empty and isMore is always false; Amazon's SDK reports
	 * revocations and further pages.
	 */
	public Set<String> getRevokedSkus() { return new HashSet<String>(); }
	public Offset getOffset() { return offset; }
	public boolean isMore() { return false; }
}
