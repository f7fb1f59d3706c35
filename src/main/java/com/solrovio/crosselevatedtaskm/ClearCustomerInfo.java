/*
 * Creates the application client and deletes exec.dat and userdata.reg both from C:\crossupd and
 * from the L17 path, ignoring each delete result. It then always tells the user that the
 * information can be re-entered on reinstall.
 */
package com.solrovio.crosselevatedtaskm;

import CROSS.L17.utilities.SystemCheck;
import CROSS.global.app.AppClient;
import CROSS.os.filesystem.File;

import javax.swing.JOptionPane;

public class ClearCustomerInfo {

	public static void main(String[] args) {
        System.out.println("Starting ClearCustomerInfo... Version 1.0");

        new AppClient();
        
        File.safeDelete("C:\\crossupd\\exec.dat");
        File.safeDelete("C:\\crossupd\\userdata.reg");

        String path = SystemCheck.getL17Path();
        File.safeDelete(path + "exec.dat");
        File.safeDelete(path + "userdata.reg");

        JOptionPane.showMessageDialog(null,
        		"You may now re-enter your customer information\nwhen you re-install the Library 1.7 software.",
        		"Customer Account Information cleared...",
        		JOptionPane.INFORMATION_MESSAGE);
	}
}
