/*
 * The two roles a DC can hold for a key; getOwnershipState parses these exact names.
 */
package com.adventnet.wms.servercommon.components.mdckms;

enum OwnershipState
{
    owner, follower;
}
