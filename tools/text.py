"""text resources: see gen.py."""


def make():
    pass
