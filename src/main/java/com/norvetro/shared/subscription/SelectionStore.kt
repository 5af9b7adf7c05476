/*
 * Persists the chosen server's remarks; null makes the coordinator pick the first server.
 */
package com.norvetro.shared.subscription

interface SelectionStore {
    var selectedRemarks: String?
}
