// Stand-in for Amazon's In-App Purchasing v1 SDK (app store, not rebuilt): the answer to a user id request.
package com.amazon.inapp.purchasing;

public class GetUserIdResponse
{
	public enum GetUserIdRequestStatus { SUCCESSFUL, FAILED }

	final GetUserIdRequestStatus status;
	final String userId;

	GetUserIdResponse(GetUserIdRequestStatus status, String userId)
	{
		this.status = status;
		this.userId = userId;
	}

	public GetUserIdRequestStatus getUserIdRequestStatus() { return status; }
	public String getUserId() { return userId; }
}
