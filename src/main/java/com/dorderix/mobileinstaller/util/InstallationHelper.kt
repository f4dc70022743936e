package com.dorderix.mobileinstaller.util

/**
 * Installation Helper Constants for installation.
 */
object InstallationHelper {

    /**
     * Constant value of PACKAGE_INSTALL_ACTION for installation.
     */
    const val PACKAGE_INSTALL_ACTION = "com.dorderix.mobileinstaller.PACKAGE_INSTALL"

    /**
     * Constant value of PACKAGE_UNINSTALL_ACTION for uninstallation.
     */
    const val PACKAGE_UNINSTALL_ACTION = "com.dorderix.mobileinstaller.PACKAGE_UNINSTALL"

    /**
     * Constant that represents invalid package installation status results.
     */
    const val PACKAGE_INSTALL_INVALID_STATUS = -99
}
