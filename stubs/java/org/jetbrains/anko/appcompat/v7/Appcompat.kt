// Stand-in for Anko's Appcompat dialog factory (org.jetbrains.anko.appcompat.v7.Appcompat), which
// no registry here serves: passed to alert(...) to have it build an androidx.appcompat AlertDialog.
package org.jetbrains.anko.appcompat.v7

object Appcompat
