def add(*numbers):
    return sum(int(n) for n in numbers)
