package site.diteng.common.my.forms.ui;

// Marks a form that keeps attached files (upload, list, download).
public interface IFilesUpload {
}
