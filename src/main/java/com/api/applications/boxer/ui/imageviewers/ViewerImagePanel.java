package com.api.applications.boxer.ui.imageviewers;
public class ViewerImagePanel extends javax.swing.JPanel {
}
