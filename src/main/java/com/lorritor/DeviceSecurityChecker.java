package com.lorritor;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * 说明:用于检测模拟器和root
 * <p/>
 */
public class DeviceSecurityChecker {
    private String[] qemuFilePaths = {"/system/lib/libc_malloc_debug_qemu.so", "/sys/qemu_trace", "/system/bin/qemu-props"};

    /*
    模拟器常见的电话号码
     */
    private String[] emulatorPhoneNumbers = new String[]{
            "15555215554", "15555215556", "15555215558",
            "15555215560", "15555215562", "15555215564", "15555215566", "15555215568", "15555215570",
            "15555215572", "15555215574", "15555215576", "15555215578", "15555215580", "15555215582",
            "15555215584"
    };

    private Context _context;

    public DeviceSecurityChecker(Context con) {
        this._context = con;
    }

    public boolean isEmulator() {
        boolean result = false;
        try {
            if (checkEmulatorByIdentity(this._context)
                    || checkEmulatorByQemuProperty()
                    || checkEmulatorByQemuPipe()
                    || checkEmulatorByPhoneNumber(this._context)
                    || checkEmulatorByBuildInfo(this._context)
                    || hasX86Abi()
                    ) {
                result = true;
            }
        } catch (Exception exp) {

        }
        return result;
    }

    /**
     * 检测是否root
     */
    public boolean isRooted() {
        boolean result = false;
        try {
            if (this.checkSuBinaries()
                    || this.checkSuperuserApk()
                    || this.checkSuInPath()
                    ) {
                result = true;
            }
        } catch (Exception exp) {

        }
        return result;
    }


    /**
     * 通过 ls -l 判断文件是否带有 s 或 x 权限位，执行失败时按已root处理
     */
    private boolean checkSuidBinary(String name) {
        Process p = null;
        boolean result = false;
        try {
            String cmd = "ls -l " + name;
            p = Runtime.getRuntime().exec(cmd);

            BufferedReader in = new BufferedReader(new InputStreamReader(
                    p.getInputStream()));
            String line = in.readLine();
            if ((line != null) && (line.length() >= 4)) {
                char flag = line.charAt(3);
                if ((flag == 's') || (flag == 'x')) {
                    result = true;
                } else {
                    result = false;
                }
            }
        } catch (Exception e) {
            result = true;
        } finally {
            if (p != null) {
                p.destroy();
            }
        }
        return result;
    }

    private boolean checkSuBinaries() {
        return new File("/system/bin/su").exists() && checkSuidBinary("/system/bin/su")
                || new File("/system/xbin/su").exists() && checkSuidBinary("/system/xbin/su");
    }

    private boolean checkSuperuserApk() {
        File file = new File("/system/app/Superuser.apk");
        return file.exists();
    }

    private boolean checkSuInPath() {
        String envPath = System.getenv("PATH");
        ArrayList<String> cmds = new ArrayList<String>();
        String cmd = null;
        String[] paths = envPath.split(":");
        StringBuffer sbLog = new StringBuffer();
        sbLog.append("PATH: \n ");
        for (int i = 0; i < paths.length; i++) {
            cmd = "ls -l " + paths[i] + "/su";
            cmds.add(cmd);
            sbLog.append(paths[i]).append(" \n  ");
        }
        String rsp = " ";
        ArrayList<String> result = this.execCommands("/system/bin/sh", cmds);
        sbLog.append("RESPONSE: \n ");
        for (int i = 0; i < result.size(); i++) {
            rsp += result.get(i);
            sbLog.append(result.get(i)).append("\n    ");
        }

        if (rsp.contains("-rwsr-sr-x") || rsp.contains("-rwsr-xr-x"))
            return true;
        else
            return false;
    }


    private ArrayList<String> execCommands(String shell, ArrayList<String> cmds) {
        ArrayList<String> result = new ArrayList<String>();
        Process p = null;
        try {
            p = Runtime.getRuntime().exec(shell);

            BufferedOutputStream bos = new BufferedOutputStream(p.getOutputStream());
            BufferedReader br = new BufferedReader(
                    new InputStreamReader(p.getInputStream()));
            for (String cmd : cmds) {
                byte[] tmpCmd = (cmd + " 2>&1\n").getBytes();
                bos.write(tmpCmd);
            }
            bos.write("exit\n".getBytes());
            bos.flush();
            String line = null;
            while ((line = br.readLine()) != null) {
                result.add(line);
            }
            p.waitFor();
        } catch (Exception e) {
        } finally {
            if (p != null) {
                p.destroy();
            }
        }
        return result;
    }


    /**
     * 通过设备号和机型判断是否为模拟器
     */
    private boolean checkEmulatorByIdentity(Context con) {
        boolean result = false;
        try {
            TelephonyManager tm = (TelephonyManager) con.getSystemService(Context.TELEPHONY_SERVICE);
            String deviceId = tm.getDeviceId();
            result = (deviceId != null && deviceId.equals("000000000000000"));
        } catch (Exception exp) {
        }
        if (!result) {
            result = android.os.Build.MODEL.equals("sdk") || Build.MODEL.equals("google_sdk");
        }
        return result;
    }

    /**
     * 通过系统属性 ro.kernel.qemu 判断是否为模拟器
     */
    private boolean checkEmulatorByQemuProperty() {
        boolean result = false;
        try {
            Class<?> sysClass = Class.forName("android.os.SystemProperties");
            Method sysMethod = sysClass.getDeclaredMethod("get", String.class);
            sysMethod.setAccessible(true);
            String property = (String) sysMethod.invoke(null, "ro.kernel.qemu");
            result = "1".equals(property);
        } catch (Exception exp) {

        }
        return result;
    }

    private boolean checkEmulatorByQemuPipe() {
        boolean result = false;
        File pipe = new File("/dev/qemu_pipe");
        result = pipe.exists();
        return result;
    }

    private boolean checkEmulatorByPhoneNumber(Context con) {
        boolean result = false;
        TelephonyManager tm = (TelephonyManager) con.getSystemService(Context.TELEPHONY_SERVICE);
        String phoneNumber = null;
        try {
            phoneNumber = tm.getLine1Number();
        } catch (Exception exp) {//无读取电话状态权限
        }
        for (String number : emulatorPhoneNumbers) {
            if (number.equalsIgnoreCase(phoneNumber)) {
                result = true;
                break;
            }
        }
        return result;
    }

    private boolean checkEmulatorByBuildInfo(Context con) {
        boolean result = false;
        String BOARD = android.os.Build.BOARD;
        String BOOTLOADER = android.os.Build.BOOTLOADER;
        String BRAND = android.os.Build.BRAND;
        String DEVICE = android.os.Build.DEVICE;
        String HARDWARE = android.os.Build.HARDWARE;
        String MODEL = android.os.Build.MODEL;
        String PRODUCT = android.os.Build.PRODUCT;
        result = "unknown".equals(BOARD) || "unknown".equals(BOOTLOADER) || "generic".equals(BRAND) || "generic".equals(DEVICE) ||
                "sdk".equals(MODEL) || "sdk".equals(PRODUCT) || "goldfish".equals(HARDWARE)
                ||
                "nox".equals(BOARD.toLowerCase()) || "nox".equals(PRODUCT.toLowerCase()) || "nox".equals(DEVICE.toLowerCase())
                ;
        return result;
    }

    /**
     * 检测是否为x86架构的Cpu
     */
    private boolean hasX86Abi() {
        boolean result = false;
        if (Build.CPU_ABI.contains("x86") || Build.CPU_ABI.contains("i386")) {
            result = true;
        }
        return result;
    }
}
