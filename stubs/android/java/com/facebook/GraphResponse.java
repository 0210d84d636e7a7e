// Stand-in for the Facebook SDK's GraphResponse: the Facebook sign-in service can't be had here.
// The app reads nothing from it; the answer itself is the JSONObject handed beside it.
package com.facebook;

public class GraphResponse {
}
