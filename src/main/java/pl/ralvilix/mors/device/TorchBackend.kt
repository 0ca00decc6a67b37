package pl.ralvilix.mors.device

/** Torch backend; AUTO tries CameraX first (with Camera permission) and falls back to the system torch. */
enum class TorchBackend { AUTO, CAMERAX, SYSTEM }
